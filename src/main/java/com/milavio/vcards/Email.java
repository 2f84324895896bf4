package com.milavio.vcards;

public class Email {

    public String address;
}
