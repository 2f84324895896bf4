package com.milavio.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.milavio.R;
import com.milavio.data.contact.AlgoContact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The contacts of the device's provider as the app uses them: the numbers to dial, and the
 * search results of the contacts index, published to the registered UI handlers.
 */
public class ContactsLogic extends BaseLogic {

    /** The call-back code of published contacts search results. */
    public static final int CONTACTS_SEARCH_RESULTS = 301;

    private static ContactsLogic instance;

    private SearchResult<AlgoContact> lastSearchResult;
    private SearchQuery lastSearchQuery;

    public static synchronized ContactsLogic getInstance() {
        if (instance == null) instance = new ContactsLogic();
        return instance;
    }

    /**
     * The numbers a call to the contact may go to: its default number alone when it has one,
     * otherwise each of its numbers once (numbers differing only in formatting count once).
     */
    public ArrayList<ContactPhone> getDialingPhoneNumber(Context context, long contactId) {
        ArrayList<ContactPhone> phones = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY};
        HashSet<String> seen = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (StringsUtils.isNullOrEmpty(number)) continue;
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                }
                ContactPhone phone = new ContactPhone(cursor.getLong(0), number, label, type, cursor.getInt(4));
                if (phone.isSuperPrimary() == 1) {
                    phones.clear();
                    phones.add(phone);
                    return phones;
                }
                if (seen.add(StringsUtils.normalizePhoneNumber(number))) {
                    phones.add(phone);
                }
            }
        }
        return phones;
    }

    /** Asks which of the contact's numbers to call, and calls the chosen one. */
    public void handleMultiplePhonesClick(final Context context, long contactId,
                                          final ArrayList<ContactPhone> phones, final String source) {
        String[] items = new String[phones.size()];
        for (int i = 0; i < phones.size(); i++) {
            ContactPhone phone = phones.get(i);
            items[i] = StringsUtils.isNullOrEmpty(phone.getLabel()) ? phone.getNumber()
                    : phone.getNumber() + " (" + phone.getLabel() + ")";
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.Choose_a_number)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dial(context, phones.get(which).getNumber(), source);
                    }
                })
                .show();
    }

    @SuppressLint("MissingPermission")
    private void dial(Context context, String number, String source) {
        AnalyticsUtils.dialingEvent(context, source);
        if (!PermissionUtils.hasPhonePermissions(context)) return;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the contacts index's result of a search to every registered UI handler (what =
     * CONTACTS_SEARCH_RESULTS, obj = the result) and keeps it as the last search.
     */
    public void publishContactsSearchResults(Index<AlgoContact> index, SearchResult<AlgoContact> result, SearchQuery query) {
        lastSearchResult = result;
        lastSearchQuery = query;
        notifyDataDoneAllUiHandlers(result, CONTACTS_SEARCH_RESULTS);
    }

    public SearchResult<AlgoContact> getLastSearchResult() {
        return lastSearchResult;
    }

    public SearchQuery getLastSearchQuery() {
        return lastSearchQuery;
    }

    // A contact's details, and writing and deleting whole contacts (the merge).
    /** Fills the contact (by its id) with every detail the provider holds for it. */
    public void addAllDetailsToContact(Context context, com.milavio.data.contact.Contact contact) {
        ArrayList<ContactPhone> phones = new ArrayList<>();
        ArrayList<com.milavio.data.contact.ContactEmail> emails = new ArrayList<>();
        ArrayList<com.milavio.data.contact.ContactAddress> addresses = new ArrayList<>();
        ArrayList<com.milavio.data.contact.ContactEvent> events = new ArrayList<>();
        ArrayList<com.milavio.data.contact.ContactIm> ims = new ArrayList<>();
        ArrayList<String> websites = new ArrayList<>();
        String notes = null;
        String[] projection = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.IS_SUPER_PRIMARY,
                ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.STARRED,
                ContactsContract.Data.TIMES_CONTACTED, ContactsContract.Data.PHOTO_ID};
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contact.getId())}, null)) {
            while (c != null && c.moveToNext()) {
                contact.setDisplayName(c.getString(6));
                contact.setLookupKey(c.getString(7));
                contact.setFavorite(c.getInt(8) != 0);
                contact.setTimesContacted(c.getInt(9));
                contact.setHasPhoto(!c.isNull(10));
                String mimetype = c.getString(0), value = c.getString(1), label = c.getString(3);
                int type = c.isNull(2) ? 0 : c.getInt(2);
                if (value == null || value.isEmpty()) continue;
                switch (mimetype) {
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        contact.setHasStructuredName(true);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        phones.add(new ContactPhone(value, label, type, c.getInt(5)));
                        break;
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        emails.add(new com.milavio.data.contact.ContactEmail(value, label, type));
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        addresses.add(new com.milavio.data.contact.ContactAddress(value, label, type));
                        break;
                    case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
                        ims.add(new com.milavio.data.contact.ContactIm(value, label, type));
                        break;
                    case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                        com.milavio.data.contact.ContactEvent event = new com.milavio.data.contact.ContactEvent();
                        event.setDate(value);
                        event.setType(type);
                        event.setTypeString(label);
                        events.add(event);
                        break;
                    case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                        websites.add(value);
                        break;
                    case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        notes = notes == null ? value : notes + "\n\n" + value;
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        contact.setCompany(value);
                        contact.setJobTitle(c.getString(4));
                        break;
                    default:
                        break;
                }
            }
        }
        contact.setPhones(phones);
        contact.setHasPhones(!phones.isEmpty());
        contact.setEmails(emails);
        contact.setAddresses(addresses);
        contact.setEvents(events);
        contact.setIm(ims);
        contact.setWebsites(websites);
        contact.setNotes(notes);
    }

    /** Deletes the contacts (all their raw contacts, with their data). */
    public void deleteContactsById(android.content.ContentResolver cr, Long[] contactIds) {
        if (contactIds.length == 0) return;
        String[] args = new String[contactIds.length];
        for (int i = 0; i < contactIds.length; i++) args[i] = String.valueOf(contactIds[i]);
        String placeholders = android.text.TextUtils.join(",", java.util.Collections.nCopies(args.length, "?"));
        cr.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " IN (" + placeholders + ")", args);
    }

    /** Writes the contact, with every detail it holds and the photo, as a new contact of the account (in one batch). */
    public void insertContactToDatabase(android.content.ContentResolver cr, com.milavio.data.contact.Contact contact,
                                        com.milavio.data.filterresult.ContactAccount account, android.graphics.Bitmap photo) {
        ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<>();
        String accountType = account == null ? null : account.getType();
        String accountName = account == null ? null : account.getAccountName();
        ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType == null || accountType.isEmpty() ? null : accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName == null || accountName.isEmpty() ? null : accountName)
                .withValue(ContactsContract.RawContacts.STARRED, contact.isFavorite() ? 1 : 0).build());
        if (contact.getDisplayName() != null) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact.getDisplayName(), null, null)
                    .build());
        }
        if (contact.getCompany() != null || contact.getJobTitle() != null) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, contact.getCompany(), null, null)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getJobTitle()).build());
        }
        if (contact.getPhones() != null) for (ContactPhone phone : contact.getPhones()) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone.getNumber(), phone.getType(), phone.getLabel())
                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, phone.isSuperPrimary()).build());
        }
        if (contact.getEmails() != null) for (com.milavio.data.contact.ContactEmail email : contact.getEmails()) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email.getEmailAddress(), email.getType(), email.getLabel()).build());
        }
        if (contact.getAddresses() != null) for (com.milavio.data.contact.ContactAddress address : contact.getAddresses()) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, address.getAddress(), address.getType(), address.getLabel()).build());
        }
        if (contact.getIm() != null) for (com.milavio.data.contact.ContactIm im : contact.getIm()) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, im.getValue(), im.getType(), im.getLabel()).build());
        }
        if (contact.getEvents() != null) for (com.milavio.data.contact.ContactEvent event : contact.getEvents()) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, event.getDate(), event.getType(), event.getTypeString()).build());
        }
        if (contact.getWebsites() != null) for (String website : contact.getWebsites()) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, website, null, null).build());
        }
        if (contact.getNotes() != null) {
            ops.add(dataInsert(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, contact.getNotes(), null, null).build());
        }
        if (photo != null) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bytes);
            ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes.toByteArray()).build());
        }
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            com.milavio.utils.Logger.e("ContactsLogic", e);
        }
    }

    private static android.content.ContentProviderOperation.Builder dataInsert(String mimetype, String value, Integer type, String label) {
        return android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype)
                .withValue(ContactsContract.Data.DATA1, value)
                .withValue(ContactsContract.Data.DATA2, type)
                .withValue(ContactsContract.Data.DATA3, label);
    }

    public int getAllContactsCount(Context context) {
        try (Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
