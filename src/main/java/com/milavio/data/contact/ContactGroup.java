/*
 * Pairs a group's id with its name for one contact's membership; both are fixed once constructed.
 */
package com.milavio.data.contact;

import java.io.Serializable;

/**
 * A group the contact belongs to.
 */
public class ContactGroup implements Serializable {

    private long id;
    private String name;

    public ContactGroup(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
