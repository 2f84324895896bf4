/*
 * Holds the id, name and photo flag of the address-book contact matched to a call-log number; all
 * three are fixed at construction.
 */
package com.milavio.data.calllog;

/**
 * The address-book contact a call-log number belongs to.
 */
public class CallLogContact {

    private final long id;
    private final String name;
    private final boolean hasPhoto;

    public CallLogContact(long id, String name, boolean hasPhoto) {
        this.id = id;
        this.name = name;
        this.hasPhoto = hasPhoto;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasPhoto() {
        return hasPhoto;
    }
}
