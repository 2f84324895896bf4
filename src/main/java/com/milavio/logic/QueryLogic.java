package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/** Queries over the contacts provider that several logics share. */
public class QueryLogic {

    private static QueryLogic instance;

    public static synchronized QueryLogic getInstance() {
        if (instance == null) instance = new QueryLogic();
        return instance;
    }

    /** Every contact: column 0 its id, 1 its lookup key, 2 its display name; by name. */
    public Cursor getAllContactsMapCursor(Context context) {
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME};
        return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                ContactsContract.Contacts.DISPLAY_NAME);
    }
}
