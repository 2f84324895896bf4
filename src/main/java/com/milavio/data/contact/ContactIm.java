package com.milavio.data.contact;

import java.io.Serializable;

/**
 * An instant-messaging address of a contact, with its protocol label and type.
 */
public class ContactIm implements Serializable {

    private String value;
    private String label;
    private int type;

    public ContactIm(String value, String label, int type) {
        this.value = value;
        this.label = label;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /** The label shown for the value: the platform's label for its type, or the custom one. */
    public String getLabel() {
        return label;
    }

    /** The ContactsContract type code. */
    public int getType() {
        return type;
    }
}
