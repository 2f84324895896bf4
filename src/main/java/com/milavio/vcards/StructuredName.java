package com.milavio.vcards;

/** The name parts of a contact, as its StructuredName data row holds them. */
public class StructuredName {

    public String displayName;
    public String prefix;
    public String given;
    public String middle;
    public String family;
    public String suffix;
    public String phoneticGiven;
    public String phoneticFamily;
}
