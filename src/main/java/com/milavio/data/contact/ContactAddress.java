package com.milavio.data.contact;

import java.io.Serializable;

/**
 * A postal address of a contact, with its label and type.
 */
public class ContactAddress implements Serializable {

    private String address;
    private String label;
    private int type;

    public ContactAddress(String address, String label, int type) {
        this.address = address;
        this.label = label;
        this.type = type;
    }

    public String getAddress() {
        return address;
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
