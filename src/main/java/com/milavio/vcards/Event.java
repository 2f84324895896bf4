package com.milavio.vcards;

public class Event {

    public String date;
}
