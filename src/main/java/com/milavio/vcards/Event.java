package com.milavio.vcards;

/** A dated event (birthday, anniversary, ...): its date as the provider holds it and its label. */
public class Event {

    public String date;
    public String type;
}
