/*
 * Stands in for the device's contacts provider (ContactsContract, authority com.android.contacts), which
 * Robolectric lacks. The app's manifest does not register it: the start command and the tests do, with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 *
 * It keeps raw contacts, data, groups and settings in a per-instance in-memory SQLite database and serves
 * what the app's code asks for: contacts (one contact per raw contact, with the same _id), raw contacts,
 * data and the phone/email/postal kinds, a contact's data and photo, lookup URIs, phone lookup, groups,
 * the groups summary, settings, and the views view_data and view_raw_contacts that the app's raw
 * selections name. Deleting a contact or a raw contact removes it with its data (with or without
 * CALLER_IS_SYNCADAPTER). Every change notifies observers.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContactsProviderStub extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_DATA = 3, CONTACT_PHOTO = 4,
            RAW_CONTACTS = 5, RAW_CONTACT = 6, RAW_CONTACT_DISPLAY_PHOTO = 7,
            DATA = 8, DATA_ID = 9, DATA_KIND = 10, DATA_KIND_ID = 11, PHONE_LOOKUP = 12,
            GROUPS = 13, GROUP = 14, GROUPS_SUMMARY = 15, SETTINGS = 16;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /** The kinds that have their own CONTENT_URI (data/phones ...), by path segment. */
    private static final Map<String, String> KINDS = Map.of("phones", Phone.CONTENT_ITEM_TYPE,
            "emails", Email.CONTENT_ITEM_TYPE, "postals", StructuredPostal.CONTENT_ITEM_TYPE);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        // A contact is named by id or by lookup key (Contacts.CONTENT_LOOKUP_URI, with or without the id).
        for (String contact : new String[] {"contacts/#", "contacts/lookup/*", "contacts/lookup/*/#"}) {
            MATCHER.addURI(a, contact, CONTACT);
            MATCHER.addURI(a, contact + "/data", CONTACT_DATA);
            MATCHER.addURI(a, contact + "/photo", CONTACT_PHOTO);
            MATCHER.addURI(a, contact + "/display_photo", CONTACT_PHOTO);
        }
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "raw_contacts/#/display_photo", RAW_CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/*", DATA_KIND);
        MATCHER.addURI(a, "data/*/#", DATA_KIND_ID);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP);
        MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
        MATCHER.addURI(a, "settings", SETTINGS);
    }

    private static final String CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI.toString(),
            NAME = StructuredName.CONTENT_ITEM_TYPE, ORGANIZATION = Organization.CONTENT_ITEM_TYPE,
            PHONE = Phone.CONTENT_ITEM_TYPE, EMAIL = Email.CONTENT_ITEM_TYPE, PHOTO = Photo.CONTENT_ITEM_TYPE,
            MEMBERSHIP = GroupMembership.CONTENT_ITEM_TYPE;

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
            + " sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,"
            + " aggregation_mode INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
            + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,"
            + " send_to_voicemail INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
            + " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
            + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
            + " data13 TEXT, data14 TEXT, data15 BLOB)",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
            + " sourceid TEXT, title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
            + " should_sync INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
            + " ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)",
        // A raw contact with the columns of its contact. The display name comes from the structured name, else
        // the organization, the phone number or the email address. A contact is in a visible group when one of
        // its groups is visible, or when it has no group and its account shows ungrouped contacts (an account
        // without a settings row does).
        "CREATE VIEW view_raw_contacts AS SELECT *,"
            + " CASE WHEN photo_id IS NOT NULL THEN '" + CONTACTS_URI + "/' || _id || '/display_photo' END AS photo_uri,"
            + " CASE WHEN photo_id IS NOT NULL THEN '" + CONTACTS_URI + "/' || _id || '/photo' END AS photo_thumb_uri"
            + " FROM (SELECT r.*, r._id AS contact_id, '0r' || r._id AS lookup,"
            + " COALESCE((SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + NAME + "'"
            + " AND data1 != ''), (SELECT COALESCE(data1, data4) FROM data WHERE raw_contact_id = r._id"
            + " AND mimetype = '" + ORGANIZATION + "' AND COALESCE(data1, data4) != ''),"
            + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHONE + "' AND data1 != ''),"
            + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + EMAIL + "' AND data1 != ''))"
            + " AS display_name,"
            + " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHOTO + "'"
            + " AND data15 IS NOT NULL ORDER BY is_super_primary DESC, _id LIMIT 1) AS photo_id,"
            + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHONE + "')"
            + " AS has_phone_number,"
            + " (EXISTS (SELECT 1 FROM data m JOIN groups g ON g._id = m.data1 WHERE m.raw_contact_id = r._id"
            + " AND m.mimetype = '" + MEMBERSHIP + "' AND g.group_visible = 1)"
            + " OR (NOT EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + MEMBERSHIP + "')"
            + " AND COALESCE((SELECT ungrouped_visible FROM settings s WHERE s.account_name IS r.account_name"
            + " AND s.account_type IS r.account_type), 1) = 1)) AS in_visible_group"
            + " FROM raw_contacts r)",
        "CREATE VIEW view_contacts AS SELECT _id, display_name, lookup, starred, times_contacted,"
            + " last_time_contacted, custom_ringtone, send_to_voicemail, photo_id, photo_uri, photo_thumb_uri,"
            + " has_phone_number, in_visible_group FROM view_raw_contacts",
        "CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type, r.sourceid, r.version,"
            + " r.display_name, r.lookup, r.starred, r.times_contacted, r.last_time_contacted, r.custom_ringtone,"
            + " r.send_to_voicemail, r.photo_id, r.photo_uri, r.photo_thumb_uri, r.has_phone_number,"
            + " r.in_visible_group FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id",
        // PhoneLookup rows: one per matching phone row, _id being the contact's id.
        "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, contact_id, _id AS data_id, data1 AS number,"
            + " data2 AS type, data3 AS label, data4 AS normalized_number, display_name, lookup, starred,"
            + " times_contacted, last_time_contacted, custom_ringtone, send_to_voicemail, photo_id, photo_uri,"
            + " photo_thumb_uri, has_phone_number, in_visible_group FROM view_data WHERE mimetype = '" + PHONE + "'",
        "CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT raw_contact_id) FROM data"
            + " WHERE mimetype = '" + MEMBERSHIP + "' AND data1 = g._id) AS summ_count FROM groups g",
        // What the device's provider does on its own: a raw contact's data goes with it, each change of a raw
        // contact or its data raises its version, a structured name without a display name gets one from its
        // parts, and a super-primary row takes that mark (and is_primary) from the others of its kind.
        "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
            + " DELETE FROM data WHERE raw_contact_id = old._id; END",
        "CREATE TRIGGER raw_contact_updated AFTER UPDATE ON raw_contacts WHEN new.version = old.version BEGIN"
            + " UPDATE raw_contacts SET version = version + 1 WHERE _id = new._id; END",
        "CREATE TRIGGER data_inserted AFTER INSERT ON data BEGIN"
            + " UPDATE raw_contacts SET version = version + 1 WHERE _id = new.raw_contact_id; END",
        "CREATE TRIGGER data_updated AFTER UPDATE ON data BEGIN"
            + " UPDATE raw_contacts SET version = version + 1 WHERE _id = new.raw_contact_id; END",
        "CREATE TRIGGER data_deleted AFTER DELETE ON data BEGIN"
            + " UPDATE raw_contacts SET version = version + 1 WHERE _id = old.raw_contact_id; END",
        "CREATE TRIGGER name_inserted AFTER INSERT ON data WHEN new.mimetype = '" + NAME + "' AND new.data1 IS NULL"
            + " BEGIN"
            + " UPDATE data SET data1 = NULLIF(TRIM(COALESCE(data4 || ' ', '') || COALESCE(data2 || ' ', '')"
            + " || COALESCE(data5 || ' ', '') || COALESCE(data3 || ' ', '') || COALESCE(data6, '')), '')"
            + " WHERE _id = new._id; END",
        "CREATE TRIGGER super_primary_inserted AFTER INSERT ON data WHEN new.is_super_primary = 1 BEGIN"
            + " UPDATE data SET is_super_primary = (_id = new._id), is_primary = (_id = new._id)"
            + " WHERE raw_contact_id = new.raw_contact_id AND mimetype = new.mimetype; END",
        "CREATE TRIGGER super_primary_updated AFTER UPDATE OF is_super_primary ON data"
            + " WHEN new.is_super_primary = 1 BEGIN"
            + " UPDATE data SET is_super_primary = (_id = new._id), is_primary = (_id = new._id)"
            + " WHERE raw_contact_id = new.raw_contact_id AND mimetype = new.mimetype; END",
    };

    private SQLiteOpenHelper helper;

    /** The table a URI changes, the view it reads, and the rows it names (a selection and its arguments). */
    private record Target(String table, String view, String where, String[] args) {}

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    private Target target(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return of("raw_contacts", "view_contacts", null);
            case CONTACT: return of("raw_contacts", "view_contacts", "_id = ?", contactId(uri));
            case CONTACT_DATA: return of("data", "view_data", "contact_id = ?", contactId(uri));
            case CONTACT_PHOTO:
                return of("data", "view_data", "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)",
                        contactId(uri));
            case RAW_CONTACTS: return of("raw_contacts", "view_raw_contacts", null);
            case RAW_CONTACT: return of("raw_contacts", "view_raw_contacts", "_id = ?", uri.getLastPathSegment());
            case DATA: return of("data", "view_data", null);
            case DATA_ID: return of("data", "view_data", "_id = ?", uri.getLastPathSegment());
            case DATA_KIND: return of("data", "view_data", "mimetype = ?", kind(uri));
            case DATA_KIND_ID:
                return of("data", "view_data", "mimetype = ? AND _id = ?", kind(uri), uri.getLastPathSegment());
            case PHONE_LOOKUP: return phoneLookup(uri.getLastPathSegment());
            case GROUPS: return of("groups", "groups", null);
            case GROUP: return of("groups", "groups", "_id = ?", uri.getLastPathSegment());
            case GROUPS_SUMMARY: return of("groups", "view_groups_summary", null);
            case SETTINGS: return of("settings", "settings", null);
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static Target of(String table, String view, String where, String... args) {
        return new Target(table, view, where, args);
    }

    private String kind(Uri uri) {
        String mimetype = KINDS.get(uri.getPathSegments().get(1));
        if (mimetype == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mimetype;
    }

    /** The contact id of contacts/<id>/... or contacts/lookup/<key>[/<id>]/... (found by its key); "-1" if none. */
    private String contactId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!segments.get(1).equals("lookup")) {
            return segments.get(1);
        }
        try (Cursor c = helper.getReadableDatabase().query("view_contacts", new String[] {"_id"}, "lookup = ?",
                new String[] {segments.get(2)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : "-1";
        }
    }

    /** The phone rows whose number matches the given one the way the device compares numbers. */
    private Target phoneLookup(String number) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query("data", new String[] {"_id", "data1"}, "mimetype = ?",
                new String[] {PHONE}, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(1) != null && PhoneNumberUtils.compare(number, c.getString(1))) {
                    ids.add(c.getString(0));
                }
            }
        }
        String where = "data_id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        return of(null, "view_phone_lookup", where, ids.toArray(new String[0]));
    }

    private static String and(String a, String b) {
        if (b == null || b.isEmpty()) return a;
        if (a == null) return b;
        return "(" + a + ") AND (" + b + ")";
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null || a.length == 0) return b;
        if (b == null || b.length == 0) return a;
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        Cursor cursor = helper.getReadableDatabase().query(t.view(), projection, and(t.where(), selection),
                concat(t.args(), selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: table = "raw_contacts"; break;
            case DATA: table = "data"; break;
            case GROUPS: table = "groups"; break;
            case SETTINGS: table = "settings"; break;
            default: throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = helper.getWritableDatabase().update(t.table(), values, rows(t, selection),
                concat(t.args(), selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = helper.getWritableDatabase().delete(t.table(), rows(t, selection),
                concat(t.args(), selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /** The rows of the target's table that its view shows for the selection (which may name view columns). */
    private static String rows(Target t, String selection) {
        String where = and(t.where(), selection);
        return "_id IN (SELECT _id FROM " + t.view() + (where == null ? "" : " WHERE " + where) + ")";
    }

    /**
     * Opens a contact's photo (contacts/<id>/photo and /display_photo, also by lookup key) for reading, or a raw
     * contact's display photo (raw_contacts/<id>/display_photo) for writing: what is written is stored as the raw
     * contact's Photo.PHOTO once the file is closed (on the main looper).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            if (MATCHER.match(uri) == RAW_CONTACT_DISPLAY_PHOTO && mode.contains("w")) {
                long rawContactId = Long.parseLong(uri.getPathSegments().get(1));
                File file = File.createTempFile("photo", null, getContext().getCacheDir());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode),
                        new Handler(Looper.getMainLooper()), e -> storePhoto(rawContactId, file));
            }
            if (MATCHER.match(uri) != CONTACT_PHOTO) {
                throw new FileNotFoundException("No file for " + uri);
            }
            byte[] photo = null;
            try (Cursor c = query(uri, new String[] {Photo.PHOTO}, null, null, null)) {
                if (c.moveToFirst()) {
                    photo = c.getBlob(0);
                }
            }
            if (photo == null) {
                throw new FileNotFoundException("No photo for " + uri);
            }
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            Files.write(file.toPath(), photo);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private void storePhoto(long rawContactId, File file) {
        ContentValues values = new ContentValues();
        try {
            values.put(Photo.PHOTO, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String[] args = {String.valueOf(rawContactId), PHOTO};
        if (update(ContactsContract.Data.CONTENT_URI, values, "raw_contact_id = ? AND mimetype = ?", args) == 0) {
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, PHOTO);
            insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * Every change changes a contact, so observers of Contacts.CONTENT_URI are told (and, as Robolectric passes a
     * change to the observers of the URI and of its ancestors, observers of the whole authority and cursors).
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public void shutdown() {
        helper.close();
    }
}
