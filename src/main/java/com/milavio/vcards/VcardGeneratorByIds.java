/*
 * Builds vCard data for a chosen set of Android contacts and turns each card into vCard 3.0 text.
 * start runs one ContactsContract.Data query per data kind, each limited to one MIME type and to
 * visible groups. Each row whose contact id is in the requested set is merged into the Vcard that
 * getOrCreateVcard keeps for that id in vcardsById. The loaders depend on start first storing
 * contactIds and creating a fresh map. createVcardString works alone on a finished Vcard: it
 * escapes text through escapeOrEmpty and numbers grouped properties with one running counter.
 */
package com.milavio.vcards;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import androidx.annotation.NonNull;
import android.util.Base64;

import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class VcardGeneratorByIds {

    /**
     * Contact id to card, filled lazily by getOrCreateVcard, so a contact gets a card only if at
     * least one loader found a matching row for it. start replaces the map on every call, so cards
     * never carry over between runs.
     */
    private HashMap<Long, Vcard> vcardsById;
    /**
     * Ids the caller asked for. The SQL selection does not filter by id, so every query returns
     * rows of all visible contacts and each loader skips rows whose id is not in this set while
     * iterating.
     */
    private HashSet<Long> contactIds;

    /**
     * Runs the twelve loaders one after another and returns one card per contact that had any
     * matching row. Fields that hold one value (name, organization, note, nickname, photo,
     * birthday) end up with the last row the cursor gave for that contact, while list fields get
     * one entry per row in cursor order. A loader that throws stops only its own loop; the next
     * loader still runs. An empty id set returns an empty list, because contains never matches.
     */
    public ArrayList<Vcard> start(Context context, HashSet<Long> contactIds) {
        this.contactIds = contactIds;
        vcardsById = new HashMap<>();

        loadNames(context);
        loadPhones(context);
        loadEmails(context);
        loadOrganizations(context);
        loadNotes(context);
        loadAddresses(context);
        loadEvents(context);
        loadUrls(context);
        loadIms(context);
        loadRelations(context);
        loadNicknames(context);
        loadPhotos(context);

        return getVcards();
    }

    /**
     * Reads event rows and turns the numeric type into a fixed English label, not a localized one.
     * Birthday rows fill the single birthday slot, so a later birthday row for the same contact
     * replaces an earlier one; every other event is appended to the list. Example: a row of
     * TYPE_ANNIVERSARY becomes an Event whose type is "Anniversary" and which goes into the events
     * list.
     */
    @SuppressWarnings("Duplicates")
    private void loadEvents(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Event.START_DATE,
                    ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.LABEL
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            // Rows for every visible contact with this MIME type come back here; the id filter is
            // applied in the loop below. A null cursor makes moveToNext throw, and the catch block
            // absorbs that.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                // Column indexes follow the projection order, so index 0 is always CONTACT_ID and
                // the rest match the listed columns.
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String date = cursor.getString(1);
                    int type = cursor.getInt(2);
                    String label = cursor.getString(3);
                    boolean isBirthday = false;

                    switch (type) {
                        case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                            label = "Birthday";
                            isBirthday = true;
                            break;

                        case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                            label = "Anniversary";
                            break;

                        // A custom event keeps the text from the LABEL column. If that column is
                        // null, event.type is left at whatever Event starts with.
                        case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                            break;

                        default:
                            label = "Other";
                    }

                    Event event = new Event();
                    // Null columns are not copied, so the Event keeps its own initial values for
                    // those fields.
                    if (date != null)
                        event.date = date;
                    if (label != null)
                        event.type = label;

                    Vcard vcard = getOrCreateVcard(id);
                    // isBirthday is set only in the TYPE_BIRTHDAY branch, so anniversaries, custom
                    // and other events all go through addEvent.
                    if (isBirthday)
                        vcard.birthday = event;
                    else
                        vcard.addEvent(event);
                }
            }
        } catch (Exception e) {
            // Every exception, including one from a null cursor, is printed and swallowed. Rows
            // merged before the failure stay in their cards, and start goes on with the next
            // loader.
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor on both the normal path and the exception path.
            // The null check covers a query that threw or returned nothing.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Copies each stored photo blob into its card as Base64 text. Rows with a null blob are
     * skipped. A later photo row for the same contact replaces an earlier one.
     */
    private void loadPhotos(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Photo.PHOTO,
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    byte[] image = cursor.getBlob(1);
                    if (image != null) {
                        // NO_WRAP leaves out line breaks, so the whole image fits on the single
                        // PHOTO line that createVcardString writes. For example, 3 bytes encode to
                        // 4 characters.
                        String photo = Base64.encodeToString(image, Base64.NO_WRAP);
                        getOrCreateVcard(id).photo = photo;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Keeps one nickname per contact: each non-null value overwrites the previous one, so the last
     * row in cursor order wins.
     */
    @SuppressWarnings("Duplicates")
    private void loadNicknames(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Nickname.NAME
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String nickname = cursor.getString(1);
                    if (nickname != null) {
                        getOrCreateVcard(id).nickName = nickname;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Appends one Relation per row. A positive type is replaced by the platform's localized label
     * for that type, so the stored text depends on the device language. Type 0 is
     * Relation.TYPE_CUSTOM and keeps the free text from the LABEL column.
     */
    @SuppressWarnings("Duplicates")
    private void loadRelations(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Relation.NAME,
                    ContactsContract.CommonDataKinds.Relation.TYPE,
                    ContactsContract.CommonDataKinds.Relation.LABEL
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String name = cursor.getString(1);
                    int type = cursor.getInt(2);
                    String label = cursor.getString(3);

                    if (type > 0) {
                        // The empty string is the fallback label getTypeLabel uses for the custom
                        // type. That branch cannot run here, because only types above 0 reach this
                        // call.
                        CharSequence typeLabel = ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(), type, "");
                        label = typeLabel.toString();
                    }

                    Relation relation = new Relation();
                    if (name != null)
                        relation.name = name;
                    if (label != null)
                        relation.type = label;
                    getOrCreateVcard(id).addRelation(relation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @SuppressWarnings("Duplicates")
    private void loadIms(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Im.DATA,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL,
                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String handle = cursor.getString(1);
                    int type = cursor.getInt(2);
                    String label = cursor.getString(3);

                    // Column 2 is PROTOCOL, and column 1 is Im.DATA, held in im.handle. Protocol
                    // values of 0 and up get a localized protocol name. For PROTOCOL_CUSTOM, the
                    // CUSTOM_PROTOCOL column stays as the label.
                    if (type >= 0) {
                        CharSequence typeLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), type, "");
                        label = typeLabel.toString();
                    }

                    Im im = new Im();
                    if (handle != null)
                        im.handle = handle;
                    if (label != null)
                        im.type = label;
                    getOrCreateVcard(id).addIm(im);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Appends every Website URL for the requested contacts without looking at type or label. A
     * null URL is still passed to addUrl; createVcardString later skips null entries.
     */
    private void loadUrls(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Website.URL
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String url = cursor.getString(1);
                    // No type is read for URLs, which is why createVcardString labels every URL as
                    // Other.
                    getOrCreateVcard(id).addUrl(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @SuppressWarnings("Duplicates")
    private void loadAddresses(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String city = cursor.getString(1);
                    String country = cursor.getString(2);
                    String region = cursor.getString(3);
                    String street = cursor.getString(4);
                    String post = cursor.getString(5);
                    int type = cursor.getInt(6);
                    String label = cursor.getString(7);

                    if (type > 0) {
                        CharSequence typeLabel = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, "");
                        label = typeLabel.toString();
                    }

                    Address address = new Address();
                    if (city != null)
                        address.city = city;
                    if (country != null)
                        address.country = country;
                    if (region != null)
                        address.region = region;
                    if (street != null)
                        address.street = street;
                    if (post != null)
                        address.postCode = post;
                    if (label != null)
                        address.type = label;
                    getOrCreateVcard(id).addAddress(address);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Keeps the last non-null note per contact, including an empty one. createVcardString later
     * leaves out an empty note.
     */
    private void loadNotes(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Note.NOTE
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String note = cursor.getString(1);
                    if (note != null)
                        getOrCreateVcard(id).note = note;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds a new Organization for every row, even when all three columns are null, and assigns
     * it to the card. A contact with several organization rows keeps only the last one.
     */
    private void loadOrganizations(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                    ContactsContract.CommonDataKinds.Organization.TITLE
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String company = cursor.getString(1);
                    String department = cursor.getString(2);
                    String title = cursor.getString(3);

                    Organization organization = new Organization();
                    if (company != null)
                        organization.company = company;
                    if (department != null)
                        organization.department = department;
                    if (title != null)
                        organization.title = title;
                    getOrCreateVcard(id).organization = organization;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @SuppressWarnings("Duplicates")
    private void loadEmails(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String email = cursor.getString(1);
                    int type = cursor.getInt(2);
                    String label = cursor.getString(3);

                    if (type > 0) {
                        CharSequence typeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "");
                        label = typeLabel.toString();
                    }
                    Email emailObj = new Email();
                    if (email != null)
                        emailObj.address = email;
                    if (label != null)
                        emailObj.type = label;
                    getOrCreateVcard(id).addEmail(emailObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @SuppressWarnings("Duplicates")
    private void loadPhones(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String phone = cursor.getString(1);
                    int type = cursor.getInt(2);
                    String label = cursor.getString(3);

                    if (type > 0) {
                        CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "");
                        label = typeLabel.toString();
                    }

                    Phone phoneObj = new Phone();
                    if (phone != null)
                        phoneObj.number = phone;
                    if (label != null)
                        phoneObj.type = label;
                    getOrCreateVcard(id).addPhone(phoneObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads structured-name rows into a new StructuredName and assigns it to the card. A contact
     * with more than one name row ends up with the last one. Null parts are not copied, so
     * createVcardString sees them as null and writes empty components.
     */
    private void loadNames(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{
                    Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME
            };
            String selection = buildSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            String sortOrder = null;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (contactIds.contains(id)) {
                    String displayName = cursor.getString(1);
                    String prefix = cursor.getString(2);
                    String given = cursor.getString(3);
                    String middle = cursor.getString(4);
                    String family = cursor.getString(5);
                    String suffix = cursor.getString(6);
                    String phoneticGiven = cursor.getString(7);
                    String phoneticFamily = cursor.getString(8);

                    StructuredName structuredName = new StructuredName();
                    if (displayName != null)
                        structuredName.displayName = displayName;
                    if (prefix != null)
                        structuredName.prefix = prefix;
                    if (given != null)
                        structuredName.given = given;
                    if (middle != null)
                        structuredName.middle = middle;
                    if (family != null)
                        structuredName.family = family;
                    if (suffix != null)
                        structuredName.suffix = suffix;
                    if (phoneticGiven != null)
                        structuredName.phoneticGiven = phoneticGiven;
                    if (phoneticFamily != null)
                        structuredName.phoneticFamily = phoneticFamily;

                    getOrCreateVcard(id).name = structuredName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns a new list, so changes to it do not touch the map. The order follows HashMap
     * iteration and matches neither the input set nor id order.
     */
    private ArrayList<Vcard> getVcards() {
        return new ArrayList<>(vcardsById.values());
    }

    /**
     * Writes a fixed header and then each property that has data, ending every line with a single
     * newline. The PRODID values come from PackageLogic and SettingsLogic and are inserted without
     * escaping. The counter count goes up only when a grouped line is written, so group numbers
     * run without gaps across addresses, URLs, IMs, relations and events.
     */
    public String createVcardString(Context context, Vcard vcard) {
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:VCARD\n");
        builder.append("VERSION:3.0\n");
        builder.append(String.format("PRODID:-//%s//%s//Android\n", PackageLogic.getInstance().getAppName(context), SettingsLogic.getInstance().getSimplerVersion(context)));
        StructuredName name = vcard.name;
        if (name != null) {
            // N is written whenever a name exists, even with every part empty. The component order
            // is family, given, middle, prefix, suffix. Example: given A and family B with no
            // other parts gives "N:B;A;;;".
            builder.append(String.format("N:%s;%s;%s;%s;%s\n",
                    escapeOrEmpty(name.family),
                    escapeOrEmpty(name.given),
                    escapeOrEmpty(name.middle),
                    escapeOrEmpty(name.prefix),
                    escapeOrEmpty(name.suffix)));
            if (name.displayName != null)
                builder.append(String.format("FN:%s\n", escapeOrEmpty(name.displayName)));
            if (name.phoneticGiven != null)
                builder.append(String.format("X-PHONETIC-FIRST-NAME:%s\n", escapeOrEmpty(name.phoneticGiven)));
            if (name.phoneticFamily != null)
                builder.append(String.format("X-PHONETIC-LAST-NAME:%s\n", escapeOrEmpty(name.phoneticFamily)));
        }

        String nickName = vcard.nickName;
        // A nickname that is null or empty is left out entirely, not written as an empty NICKNAME
        // line.
        if (nickName != null && !nickName.isEmpty())
            builder.append(String.format("NICKNAME:%s\n", escapeOrEmpty(nickName)));

        ArrayList<Phone> phones = vcard.phones;
        if (phones != null) {
            for (Phone phone : phones) {
                String number = phone.number;
                String type = phone.type;
                // A phone is written only if both number and type are non-null. A custom-type
                // phone whose LABEL was null is therefore dropped.
                if (number != null && type != null)
                    builder.append(String.format("TEL;TYPE=%s:%s\n", escapeOrEmpty(type), escapeOrEmpty(number)));
            }
        }

        ArrayList<Email> emails = vcard.emails;
        if (emails != null) {
            for (Email email : emails) {
                String address = email.address;
                String type = email.type;
                if (address != null && type != null)
                    builder.append(String.format("EMAIL;TYPE=%s:%s\n", escapeOrEmpty(type), escapeOrEmpty(address)));
            }
        }

        Organization organization = vcard.organization;
        if (organization != null) {
            // ORG is written if company or department exists, with the missing one left empty, for
            // example "ORG:C;" when only company C is set. TITLE is written on its own line and
            // does not depend on ORG.
            if (organization.company != null || organization.department != null)
                builder.append(String.format("ORG:%s;%s\n", escapeOrEmpty(organization.company), escapeOrEmpty(organization.department)));
            if (organization.title != null)
                builder.append(String.format("TITLE:%s\n", escapeOrEmpty(organization.title)));
        }

        ArrayList<Address> addresses = vcard.addresses;
        // Group number shared by all grouped entries of the card
        int count = 0;
        if (addresses != null) {
            for (Address address : addresses) {
                if (address != null) {
                    count++;
                    // Each address takes the next group number for both of its lines. The first
                    // two ADR components, PO box and extended address, are always empty, followed
                    // by street, city, region, postcode and country. Example: two addresses and
                    // one URL give groupedLogs1 and groupedLogs2 for the ADRs and groupedLogs3 for
                    // the URL.
                    builder.append(String.format("groupedLogs%d.ADR;type=%s:;;%s;%s;%s;%s;%s\n" +
                                    "groupedLogs%d.X-ABADR:\n",
                            count,
                            escapeOrEmpty(address.type),
                            escapeOrEmpty(address.street),
                            escapeOrEmpty(address.city),
                            escapeOrEmpty(address.region),
                            escapeOrEmpty(address.postCode),
                            escapeOrEmpty(address.country),
                            count));
                }
            }
        }

        String note = vcard.note;
        // As with the nickname, an empty note produces no NOTE line.
        if (note != null && !note.isEmpty())
            builder.append(String.format("NOTE:%s\n", escapeOrEmpty(note)));

        ArrayList<String> urls = vcard.urls;
        if (urls != null) {
            for (String url : urls) {
                if (url != null) {
                    count++;
                    // Every URL gets the fixed label Other in its X-ABLabel line, because loadUrls
                    // keeps no type.
                    builder.append(String.format("groupedLogs%d.URL:%s\n" +
                                    "groupedLogs%d.X-ABLabel:Other\n",
                            count, escapeOrEmpty(url), count));
                }
            }
        }

        ArrayList<Im> ims = vcard.ims;
        if (ims != null) {
            for (Im im : ims) {
                String handle = im.handle;
                String type = im.type;
                if (handle != null && type != null) {
                    count++;
                    // The protocol label from loadIms becomes X-SERVICE-TYPE, and the escaped
                    // handle is the value. An IM with a null handle or a null type takes no group
                    // number.
                    builder.append(String.format("groupedLogs%d.IMPP;X-SERVICE-TYPE=%s:%s\n" +
                                    "groupedLogs%d.X-ABLabel:Other\n",
                            count, escapeOrEmpty(type), escapeOrEmpty(handle), count));
                }
            }
        }

        ArrayList<Relation> relations = vcard.relations;
        if (relations != null) {
            for (Relation relation : relations) {
                String relationName = relation.name;
                String type = relation.type;
                if (relationName != null && type != null) {
                    count++;
                    // The relation's label text becomes the X-ABLabel of the same group, so a
                    // relation whose label stayed null is skipped and uses no number.
                    builder.append(String.format("groupedLogs%d.X-ABRELATEDNAMES;type=pref:%s\n" +
                                    "groupedLogs%d.X-ABLabel:%s\n",
                            count, escapeOrEmpty(relationName), count, escapeOrEmpty(type)));
                }
            }
        }

        Event birthday = vcard.birthday;
        if (birthday != null) {
            String date = birthday.date;
            if (date != null && !date.isEmpty())
                builder.append(String.format("BDAY;value=date:%s\n", date));
        }

        ArrayList<Event> events = vcard.events;
        if (events != null) {
            for (Event event : events) {
                String date = event.date;
                String type = event.type;
                if (date != null && type != null) {
                    count++;
                    // Non-birthday events follow the same pairing pattern as relations. Their
                    // X-ABLabel is Anniversary, Other or a custom label from loadEvents.
                    builder.append(String.format("groupedLogs%d.X-ABDATE;type=pref:%s\n" +
                                    "groupedLogs%d.X-ABLabel:%s\n",
                            count, escapeOrEmpty(date), count, escapeOrEmpty(type)));
                }
            }
        }

        String photo = vcard.photo;
        if (photo != null && !photo.isEmpty())
            builder.append(String.format("PHOTO;TYPE=JPEG;ENCODING=B:%s\n", photo));

        builder.append("END:VCARD\n");
        return builder.toString();
    }

    /**
     * Turns null into an empty string, so an absent part still takes its place in a structured
     * value. For example, an address with only a city gives ";;;C;;;".
     */
    private String escapeOrEmpty(String value) {
        return value != null ? escapeValue(value) : "";
    }

    /**
     * Backslashes must be replaced before the other characters. Otherwise the backslashes added in
     * front of ';', ',' and newlines would be doubled a second time, and "a;b" would come out as
     * "a\\;b" instead of "a\;b".
     */
    private String escapeValue(String value) {
        String result = value;
        // replaceAll treats its arguments as regexes. In the replacement, "\\\\;" yields a literal
        // backslash before the character. A backslash is doubled first, and ':' needs no escape in
        // vCard 3.0. So "a;b" becomes "a\;b", and a newline becomes the two characters backslash
        // and n.
        result = result.replace("\\", "\\\\");
        result = result.replaceAll(";", "\\\\;");
        result = result.replaceAll(",", "\\\\,");
        result = result.replaceAll("\n", "\\\\n");
        return result;
    }

    /**
     * Used by every loader with a single argument, the MIME type, bound to the "?".
     * IN_VISIBLE_GROUP = 1 limits results to contacts in a visible group, so a requested id with
     * no visible membership gets no data from any loader and so no card.
     */
    @NonNull
    private String buildSelection() {
        return Data.MIMETYPE + " = ? AND " + Data.IN_VISIBLE_GROUP + " = 1";
    }

    /**
     * Creates the card the first time an id is seen and stores its id. Later calls return the same
     * instance, so all twelve loaders merge their rows into one card per contact.
     */
    @NonNull
    private Vcard getOrCreateVcard(long id) {
        Vcard vcard = vcardsById.get(id);
        if (vcard == null) {
            vcard = new Vcard();
            vcard.id = id;
            vcardsById.put(id, vcard);
        }
        return vcard;
    }
}
