package com.milavio.vcards;

/** A related person's name and the label of the relation. */
public class Relation {

    public String name;
    public String type;
}
