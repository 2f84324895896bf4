package com.milavio.data.contact;

import java.io.Serializable;

/**
 * A phone number of a contact, with its label, type and whether it is the default number
 * (IS_SUPER_PRIMARY, kept as the provider's int).
 */
public class ContactPhone implements Serializable {

    private String number;
    private String label;
    private int type;
    private int superPrimary;
    private long dataId;

    public ContactPhone(String number, String label, int type, int superPrimary) {
        this.number = number;
        this.label = label;
        this.type = type;
        this.superPrimary = superPrimary;
    }

    public ContactPhone(long dataId, String number, String label, int type, int superPrimary) {
        this(number, label, type, superPrimary);
        this.dataId = dataId;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    /** 1 when this is the contact's default number. */
    public int isSuperPrimary() {
        return superPrimary;
    }

    /** The data row's id, 0 when not read from the provider. */
    public long getDataId() {
        return dataId;
    }
}
