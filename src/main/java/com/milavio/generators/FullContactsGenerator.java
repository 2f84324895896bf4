/*
 * Builds a map from contact id to FullContact by reading the device contacts provider in several
 * passes. start stores the context and ordering flag, then loadContacts creates one empty entry
 * per id from a QueryLogic cursor. Each later loader queries ContactsContract.Data for a single
 * MIME type and copies its columns into the matching entry. The loaders share only the contacts
 * field, and rows whose contact id is not already a key are skipped, so loadContacts must run
 * first. Each pass catches and prints its own failure and closes its cursor, so one failing pass
 * leaves the data from the other passes in place.
 */
package com.milavio.generators;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;

import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.contact.FullContact;
import com.milavio.logic.QueryLogic;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class FullContactsGenerator {

    /**
     * Set by start before any loader runs; the loaders read these fields rather than taking
     * parameters, so an instance holds the state of its most recent run.
     */
    private Context context;
    /**
     * Keyed by contact id and replaced with a new map on every start call, so a map returned by an
     * earlier run is not cleared by a later one.
     */
    private HashMap<Long, FullContact> contacts;
    private boolean keepOrder;

    /**
     * Gives a single-placeholder filter on the Data table's MIMETYPE column; each loader binds it
     * to its own CONTENT_ITEM_TYPE so one query returns only that kind of row.
     */
    @NonNull
    private String getMimeTypeSelection() {
        return ContactsContract.Data.MIMETYPE + " = ?";
    }

    private void loadContacts() {
        // With keepOrder the map iterates in the cursor's order.
        contacts = keepOrder ? new LinkedHashMap<>() : new HashMap<>();
        Cursor cursor = null;

        try {
            // Only column 0 is read, as the contact id; with the containsKey check a repeated id
            // keeps its first entry, so ids 7, 7, 9 yield two entries.
            cursor = QueryLogic.getInstance().getAllContactsMapCursor(context);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (!contacts.containsKey(id)) {
                    FullContact contact = new FullContact();
                    contact.setId(id);
                    contacts.put(id, contact);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the map is replaced by an empty plain HashMap, dropping partial entries
            // and the ordering, so every later loader finds no keys and start returns an empty
            // map.
            contacts = new HashMap<>();
        } finally {
            // Closing in finally releases the cursor whether the loop ends or throws; the null
            // check covers a failure before the cursor was obtained.
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadDisplayNames() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};
            String selection = getMimeTypeSelection();

            String[] selectionArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            // The sort decides which row wins when a contact has several name rows, since each
            // overwrites the last: with Ann then Bob, Bob is kept. It does not change the map's
            // iteration order, which loadContacts already fixed.
            String sortOrder = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                // Ids absent from the map are skipped here and in every loader, so data rows never
                // create new contacts.
                if (contact == null) continue;

                contact.setDisplayName(cursor.getString(1));
            }

        } catch (Exception e) {
            // A failure here, including a null cursor from the resolver, is only printed; names
            // set before it stay on their contacts.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadEmails() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL};

            String selection = getMimeTypeSelection();

            String[] selectionArgs = {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String data = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                // Types above zero are predefined kinds and get the platform's localized label,
                // e.g. TYPE_HOME (1) becomes "Home"; TYPE_CUSTOM (0) keeps the user's LABEL text.
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "").toString();
                }

                // The raw type is stored with the resolved label, so a custom entry (0) can still
                // be told apart from a predefined one.
                contact.addEmail(new ContactEmail(data, label, type));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadPhones() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY};
            String selection = getMimeTypeSelection();

            String[] selectionArgs = {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String data = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                // IS_SUPER_PRIMARY is passed on as the raw int, nonzero for the contact's default
                // number.
                int isPrimary = cursor.getInt(4);
                if (type > 0) {
                    // Same rule as for emails: TYPE_MOBILE (2) yields the localized "Mobile",
                    // while a custom type keeps the text from LABEL.
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                }

                contact.addPhone(new ContactPhone(data, label, type, isPrimary));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadOrganizations() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.TITLE};
            String selection = getMimeTypeSelection();

            String[] selectionArgs = {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String company = cursor.getString(1);
                String jobTitle = cursor.getString(2);

                // Both fields are overwritten per row, so with several organization rows the last
                // one returned wins, null values included.
                contact.setCompany(company);
                contact.setJobTitle(jobTitle);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadPostalAddresses() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL};

            String selection = getMimeTypeSelection();
            String[] selectionArgs = {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String address = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, "").toString();
                }

                // The address is kept as the single FORMATTED_ADDRESS string; the structured parts
                // are not read.
                contact.addAddress(new ContactAddress(address, label, type));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadEvents() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Event.START_DATE,
                    ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.LABEL};

            String selection = getMimeTypeSelection();
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String date = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);

                // Event labels are fixed English strings, not localized platform labels. Any type
                // not listed falls into "Other", while its original number is still stored through
                // setType.
                switch (type) {
                    case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                        // custom events keep their own label
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                        label = "Anniversary";
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                        // Only a birthday row sets the flag and nothing here clears it, so one
                        // birthday row among several events is enough.
                        contact.setHasBirthday(true);
                        label = "Birthday";
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                    default:
                        label = "Other";
                        break;
                }

                ContactEvent contactEvent = new ContactEvent();
                // START_DATE is kept as the raw stored text, with no parsing or validation.
                contactEvent.setDate(date);
                contactEvent.setTypeString(label);
                contactEvent.setType(type);
                contact.addEvent(contactEvent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadWebsites() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Website.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Website.URL};

            String selection = getMimeTypeSelection();
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String website = cursor.getString(1);
                // Null or empty URLs are dropped; the others are added in cursor order.
                if (website != null && !website.isEmpty()) {
                    contact.addWebsite(website);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadIms() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Im.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Im.DATA,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL,
                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL};

            String selection = getMimeTypeSelection();
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String data = cursor.getString(1);
                // type holds the PROTOCOL column, and label starts as the CUSTOM_PROTOCOL text
                // rather than a LABEL column.
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                // A predefined protocol (0 and up) is turned into the platform's localized protocol
                // name. PROTOCOL_CUSTOM keeps the user's custom protocol text from CUSTOM_PROTOCOL.
                if (type >= 0) {
                    label = ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), type, "").toString();
                }

                contact.addIm(new ContactIm(data, label, type));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadNotes() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Note.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Note.NOTE};

            String selection = getMimeTypeSelection();
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                String note = cursor.getString(1);
                if (note != null && !note.isEmpty()) {
                    // Only one note string is kept per contact: each non-empty note replaces the
                    // previous one, so the last in cursor order survives.
                    contact.setNotes(note);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private void loadPhotos() {
        Cursor cursor = null;

        try {
            Uri contentUri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Photo.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Photo.PHOTO_ID};

            String selection = getMimeTypeSelection();
            String[] selectionArgs = {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};

            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) continue;

                // hasPhoto is true when the row's photo id is nonzero; a contact with several
                // photo rows ends with the value from the last row.
                contact.setHasPhoto(cursor.getLong(1) != 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Runs every pass in turn on the calling thread and returns the field map itself; keepOrder
     * selects a LinkedHashMap so iteration follows the id cursor.
     */
    public HashMap<Long, FullContact> start(Context context, boolean keepOrder) {
        this.context = context;
        this.keepOrder = keepOrder;
        // Must run first, because it creates the entries that every later loader fills in.
        loadContacts();
        loadDisplayNames();
        loadPhones();
        loadEmails();
        loadOrganizations();
        loadPostalAddresses();
        loadEvents();
        loadWebsites();
        loadIms();
        loadNotes();
        loadPhotos();
        return contacts;
    }
}
