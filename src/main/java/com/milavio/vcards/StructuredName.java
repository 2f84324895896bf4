package com.milavio.vcards;

public class StructuredName {

    public String displayName;
}
