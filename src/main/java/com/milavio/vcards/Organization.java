package com.milavio.vcards;

/** The company, department and job title of a contact. */
public class Organization {

    public String company;
    public String department;
    public String title;
}
