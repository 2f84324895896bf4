package com.milavio.data.contact;

import android.provider.ContactsContract;

import java.io.Serializable;

/**
 * A dated event of a contact (birthday, anniversary...): its date as stored, its label and type.
 */
public class ContactEvent implements Serializable {

    private String date;
    private String typeString;
    private int type;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isBirthday() {
        return type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
    }
}
