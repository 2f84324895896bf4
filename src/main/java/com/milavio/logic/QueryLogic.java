package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * The app's shared queries of the contacts provider.
 */
public class QueryLogic {

    private static QueryLogic instance;

    public static synchronized QueryLogic getInstance() {
        if (instance == null) instance = new QueryLogic();
        return instance;
    }

    /**
     * Every raw contact that is not deleted: column 0 its contact's id, column 1 its own id,
     * column 2 its display name (so a contact made of several raw contacts has several rows).
     */
    public Cursor getAllContactsMapCursor(Context context) {
        String[] projection = {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY};
        return context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                ContactsContract.RawContacts.DELETED + " = 0", null, ContactsContract.RawContacts.CONTACT_ID);
    }
}
