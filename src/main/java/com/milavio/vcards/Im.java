package com.milavio.vcards;

/** An instant-messaging handle: protocol holds the handle, type the service's label. */
public class Im {

    public String protocol;
    public String type;
}
