package com.milavio.data.contact;

import java.io.Serializable;

/**
 * An e-mail address of a contact, with its label and type.
 */
public class ContactEmail implements Serializable {

    private String emailAddress;
    private String label;
    private int type;

    public ContactEmail(String emailAddress, String label, int type) {
        this.emailAddress = emailAddress;
        this.label = label;
        this.type = type;
    }

    public String getEmailAddress() {
        return emailAddress;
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
