package com.milavio.vcards;

public class Phone {

    public String number;
}
