/*
 * Runs queued work on one shared single-thread executor, so tasks given to execute run one at a
 * time in the order they were submitted. getAllContactsMap builds a map of every contact by id and
 * caches it. It first collects the ids that have a structured-name data row. On the first build it
 * registers a content observer, and any later change the contacts provider reports clears the
 * cache, so the next call reads afresh. The singleton and its synchronized methods make that cache
 * shared by all callers.
 */
package com.milavio.logic;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.milavio.data.contact.Contact;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background thread, and the contacts read there: every contact with its name, photo,
 * favourite mark and contact count, kept until the contacts change or resetLogic.
 */
public class BackThreadLogic {

    private static BackThreadLogic instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LinkedHashMap<Long, Contact> allContacts;
    private ContentObserver contactsObserver;

    public static synchronized BackThreadLogic getInstance() {
        if (instance == null) instance = new BackThreadLogic();
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * This is synchronized with resetLogic, so a reset from the observer waits until a build in
     * progress ends. The cached map itself is handed to every caller.
     */
    public synchronized LinkedHashMap<Long, Contact> getAllContactsMap(Context context) {
        if (allContacts != null) return allContacts;
        // The observer is registered only once, on the application context. With
        // notifyForDescendants true, a change under any contact URI also clears the cache.
        if (contactsObserver == null) {
            contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    resetLogic();
                }
            };
            context.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                    true, contactsObserver);
        }
        // These are the contact ids with at least one structured-name row. A contact absent from
        // this set gets hasStructuredName false below.
        HashSet<Long> structuredNames = new HashSet<>();
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID}, ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (c != null && c.moveToNext()) structuredNames.add(c.getLong(0));
        }
        LinkedHashMap<Long, Contact> contacts = new LinkedHashMap<>();
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.TIMES_CONTACTED};
        // Sorted by _ID, so the LinkedHashMap iterates in ascending contact id.
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null,
                ContactsContract.Contacts._ID)) {
            while (c != null && c.moveToNext()) {
                Contact contact = new Contact();
                contact.setId(c.getLong(0));
                contact.setDisplayName(c.getString(1));
                contact.setLookupKey(c.getString(2));
                // PHOTO_ID is null when the contact has no photo.
                contact.setHasPhoto(!c.isNull(3));
                contact.setFavorite(c.getInt(4) != 0);
                contact.setTimesContacted(c.getInt(5));
                contact.setHasStructuredName(structuredNames.contains(contact.getId()));
                contacts.put(contact.getId(), contact);
            }
        }
        allContacts = contacts;
        return contacts;
    }

    /** Forgets the contacts read, after the app changed them. */
    public synchronized void resetLogic() {
        allContacts = null;
    }
}
