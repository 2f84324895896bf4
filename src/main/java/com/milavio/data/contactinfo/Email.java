package com.milavio.data.contactinfo;

import java.io.Serializable;

/** An e-mail address suggested for a contact, with its type ("home", ...). */
public class Email implements Serializable {

    private final String address;
    private final String type;

    public Email(String address, String type) {
        this.address = address;
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }
}
