package com.milavio.vcards;

/** An instant-messaging handle and the label of its service (protocol). */
public class Im {

    public String handle;
    public String type;
}
