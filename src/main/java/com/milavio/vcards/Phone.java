package com.milavio.vcards;

/** A phone number and the label of its type. */
public class Phone {

    public String number;
    public String type;
}
