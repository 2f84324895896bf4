/*
 * Builds a named search index of the device's contacts from two provider queries. The first reads
 * id, name, photo and contact count from Contacts. The second reads the whole Data table and folds
 * phone, e-mail, postal, organization and note rows into the matching contact. createIndex also
 * has FtsContactsRepository reindex. Search results reach the screen through the IndexListener,
 * and toFtsContacts turns their hits into the rows the results view shows.
 */
package com.milavio.logic;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchResult;
import com.milavio.data.contact.AlgoContact;
import com.milavio.model.data.FtsContact;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.utils.T9Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The on-device contacts index: builds an index of the provider's contacts (as AlgoContacts) for
 * a screen that listens to its searches, and refreshes the full-text index (FtsContactsRepository)
 * from the provider at the same time.
 */
public class IndexLogic {

    private static IndexLogic instance;

    public static synchronized IndexLogic getInstance() {
        if (instance == null) instance = new IndexLogic();
        return instance;
    }

    /**
     * An index holding every contact with a name; the listener hears publishChangesResult once it
     * is searchable, and the result of each search.
     */
    public Index<AlgoContact> createIndex(Context context, IndexListener<AlgoContact> listener) {
        // All entries are set before a single publishChanges call, so the listener hears the index
        // is searchable only once every contact is in.
        Index<AlgoContact> index = new Index<>("contacts", listener);
        for (AlgoContact contact : readContacts(context).values()) {
            index.setEntry(contact);
        }
        index.publishChanges();
        // The full-text repository is asked to reindex right after publishing, in the same call.
        new FtsContactsRepository(context).index(null);
        return index;
    }

    private LinkedHashMap<Long, AlgoContact> readContacts(Context context) {
        // A LinkedHashMap keyed by contact id keeps the provider's row order and lets the Data
        // pass find each contact by id directly.
        LinkedHashMap<Long, AlgoContact> contacts = new LinkedHashMap<>();
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.TIMES_CONTACTED};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection,
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Contacts without a name are dropped. Their Data rows are then skipped too,
                // because the lookup below finds no contact.
                if (name == null || name.isEmpty()) continue;
                AlgoContact contact = new AlgoContact();
                contact.setId(String.valueOf(cursor.getLong(0)));
                contact.setDisplayName(name);
                // The T9 form of the name lets keypad-digit queries match the contact.
                contact.setT9Name(T9Utils.getT9Name(name));
                contact.setHasPhoto(cursor.getLong(2) > 0);
                contact.setTimesContacted(cursor.getInt(3));
                contacts.put(cursor.getLong(0), contact);
            }
        }
        String[] dataProjection = {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1, ContactsContract.Data.DATA4};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, dataProjection,
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                AlgoContact contact = contacts.get(cursor.getLong(0));
                String mimetype = cursor.getString(1);
                String value = cursor.getString(2);
                // Rows for contacts that were not kept, and rows with no mimetype, are ignored.
                if (contact == null || mimetype == null) continue;
                // Unlisted mimetypes fall through untouched. Phones, e-mails and addresses
                // accumulate, while job title and notes are overwritten, so the last such row
                // wins.
                switch (mimetype) {
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        contact.addPhone(value);
                        break;
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        contact.addEmail(value);
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        contact.addAddresses(value);
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        // For organization rows, DATA4 holds the job title and DATA1 the company.
                        // Title "Manager" with company "Bakery" gives "Manager, Bakery"; when only
                        // one is present, that one is used alone.
                        String title = cursor.getString(3);
                        contact.setJobTitle(title == null || title.isEmpty() ? value
                                : value == null || value.isEmpty() ? title : title + ", " + value);
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        contact.setNotes(value);
                        break;
                }
            }
        }
        return contacts;
    }

    /** The hits as the search results view shows them. */
    public ArrayList<FtsContact> toFtsContacts(SearchResult<AlgoContact> result, String query) {
        ArrayList<FtsContact> contacts = new ArrayList<>();
        // Each hit becomes one row. Multi-valued fields are joined with "; ", and an empty list
        // becomes null. The query is stored on every row, with a fixed score of 1.0 and two null
        // fields.
        for (AlgoContact hit : result.getHits()) {
            contacts.add(new FtsContact(hit.getLocalContactId(), hit.getDisplayName(),
                    hit.getPhones().isEmpty() ? null : String.join("; ", hit.getPhones()), query,
                    hit.getEmails().isEmpty() ? null : String.join("; ", hit.getEmails()), hit.getJobTitle(),
                    hit.getAddresses().isEmpty() ? null : String.join("; ", hit.getAddresses()), hit.getNotes(),
                    hit.getDbVersion(), null, null, 1.0));
        }
        return contacts;
    }
}
