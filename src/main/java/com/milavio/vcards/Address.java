package com.milavio.vcards;

/** A postal address and the label of its type. */
public class Address {

    public String street;
    public String city;
    public String region;
    public String postCode;
    public String country;
    public String type;
}
