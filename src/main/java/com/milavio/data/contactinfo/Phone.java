package com.milavio.data.contactinfo;

import java.io.Serializable;

/** A phone number suggested for a contact, with its type (a Phone.TYPE_* value as text). */
public class Phone implements Serializable {

    private final String number;
    private final String type;
    private final boolean primary;

    public Phone(String number, String type, boolean primary) {
        this.number = number;
        this.type = type;
        this.primary = primary;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public boolean isPrimary() {
        return primary;
    }
}
