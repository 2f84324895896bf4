package com.milavio.vcards;

/** An e-mail address and the label of its type. */
public class Email {

    public String address;
    public String type;
}
