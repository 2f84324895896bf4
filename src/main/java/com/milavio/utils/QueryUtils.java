package com.milavio.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * Loaders over the contacts provider.
 */
public class QueryUtils {

    /** The contacts with a name, by name; the contact id is column 0 and the name column 1. */
    public static Loader<Cursor> getSelectContactCursorLoader(Context context) {
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        String selection = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL AND "
                + ContactsContract.Contacts.DISPLAY_NAME + " != ''";
        return new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI, projection, selection, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
    }
}
