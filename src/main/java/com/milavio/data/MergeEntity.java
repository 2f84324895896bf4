package com.milavio.data;

import com.milavio.data.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of duplicate contacts, with a preview of the contact they merge into and the value they
 * share (the phone number or e-mail address; null for names).
 */
public class MergeEntity implements Serializable {

    private ArrayList<Contact> contacts;
    private Contact mergedContact;
    private String duplicateValue;

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public Contact getMergedContact() {
        return mergedContact;
    }

    public void setMergedContact(Contact mergedContact) {
        this.mergedContact = mergedContact;
    }

    public String getDuplicateValue() {
        return duplicateValue;
    }

    public void setDuplicateValue(String duplicateValue) {
        this.duplicateValue = duplicateValue;
    }

    /** The contacts' names, comma separated. */
    public String getContactsNamesString() {
        StringBuilder builder = new StringBuilder();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(contact.getDisplayName());
            }
        }
        return builder.toString();
    }
}
