/*
 * Builds vCard 3.0 text for a chosen set of Android contacts, in two phases. start records the
 * wanted contact IDs and runs one loader per data kind. Each loader queries the whole
 * ContactsContract Data table for one MIME type, drops rows whose CONTACT_ID is not in the set,
 * and merges each remaining row into a Vcard held in a map keyed by contact ID, creating the Vcard
 * on first use. start returns those Vcard objects; the caller then passes each one to
 * createVcardString, which writes the properties in a fixed order and escapes text values. The map
 * and the ID set are instance state shared by all loaders, so start must set them before any
 * loader runs, and each call to start replaces both.
 */
package com.milavio.generators;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.vcards.Address;
import com.milavio.vcards.Email;
import com.milavio.vcards.Event;
import com.milavio.vcards.Im;
import com.milavio.vcards.Organization;
import com.milavio.vcards.Phone;
import com.milavio.vcards.Relation;
import com.milavio.vcards.StructuredName;
import com.milavio.vcards.Vcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/*
    Load the data into the vcard objects. After that is done we run createVcardString
    to generate the VCF string.
 */

public class VcardGeneratorByIds {

    /**
     * Vcards keyed by CONTACT_ID, filled by the loaders through getOrCreateVcard. start replaces
     * it with an empty map on each call, so cards from an earlier call never mix into a later
     * result.
     */
    private HashMap<Long, Vcard> vcardsById;

    /**
     * Copies the map's values into a new list. The order follows HashMap iteration, so it is
     * sorted neither by contact ID nor by load order.
     */
    private ArrayList<Vcard> getVcardList() {
        ArrayList<Vcard> vcards = new ArrayList<>();
        for (Map.Entry<Long, Vcard> entry : vcardsById.entrySet()) {
            vcards.add(entry.getValue());
        }

        return vcards;
    }

    /**
     * A single ? placeholder on the MIMETYPE column. Each loader binds it to one CONTENT_ITEM_TYPE
     * through selectionArgs, so every query returns rows of exactly one data kind across all
     * contacts.
     */
    @NonNull
    private String mimeTypeSelection() {
        return ContactsContract.Data.MIMETYPE + " = ?";
    }

    /**
     * IDs the caller asked for, set by start; every loader skips rows whose CONTACT_ID is absent
     * here. If the set is null, contains throws on the first row, the loader's catch prints the
     * exception, and that data kind contributes nothing.
     */
    private HashSet<Long> contactIds;

    /**
     * Sets one nickname per contact. When a contact has several nickname rows, each overwrites the
     * previous one, so the row the cursor returns last wins. A null name creates no Vcard, so a
     * contact whose only nickname row is null gets no entry from this loader.
     */
    private void loadNicknames(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Nickname.NAME
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
            };
            // The query has no contact filter and no sort order, so it reads the rows of every
            // contact and the filtering happens client-side below; the same holds for every
            // loader. If the resolver returns null, moveToNext throws, the catch prints the
            // exception, and the loader adds nothing.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String nickname = cursor.getString(1);

                if (nickname != null) {
                    Vcard vcardObj = getOrCreateVcard(id);
                    vcardObj.nickName = nickname;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when a row throws partway through the
            // loop.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as loadNicknames: one note per contact, the last non-null row wins, and null
     * notes create no Vcard.
     */
    private void loadNotes(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Note.NOTE
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String note = cursor.getString(1);

                if (note != null) {
                    Vcard vcardObj = getOrCreateVcard(id);
                    vcardObj.note = note;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one Im per row and keeps every row of a contact. Unlike the nickname and note loaders,
     * it creates the Vcard even when both the handle and the label are null.
     */
    private void loadIms(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Im.DATA,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL,
                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String address = cursor.getString(1);
                int type = cursor.getInt(2);
                String customType = cursor.getString(3);

                // Predefined protocol codes (0 and up) are replaced by the platform's localised
                // label. PROTOCOL_CUSTOM keeps the CUSTOM_PROTOCOL column, which may be null, and
                // createVcardString skips an Im whose type is null.
                if (type >= 0) {
                    customType = ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), type, "").toString();
                }

                Im im = new Im();
                // handle holds the value of the DATA column and type holds the protocol
                // label; createVcardString reads them in that sense.
                if (address != null) im.handle = address;
                if (customType != null) im.type = customType;

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.addIm(im);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds each URL row, including a null URL. createVcardString later skips null entries, so such
     * a row yields a Vcard with no URL line.
     */
    private void loadUrls(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Website.URL
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String url = cursor.getString(1);

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.addUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Splits event rows into the single birthday slot and the events list. The birthday follows
     * last-row-wins, while other events accumulate.
     */
    private void loadEvents(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Event.START_DATE,
                    ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.LABEL
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String date = cursor.getString(1);
                int type = cursor.getInt(2);
                String customType = cursor.getString(3);

                boolean isBirthday = false;
                // Maps the platform type code to a fixed English label, so non-custom events
                // ignore the LABEL column. For example, TYPE_ANNIVERSARY gives Anniversary, and
                // any code other than custom, anniversary or birthday becomes Other. Custom events
                // keep LABEL; when LABEL is null, event.type is left unset.
                switch (type) {
                    case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                        // custom events keep their own label
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                        customType = "Anniversary";
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                        customType = "Birthday";
                        isBirthday = true;
                        break;
                    default:
                        customType = "Other";
                }

                Event event = new Event();
                if (date != null) event.date = date;
                if (customType != null) event.type = customType;

                Vcard vcardObj = getOrCreateVcard(id);
                // The birthday goes to its own field because createVcardString writes it as BDAY
                // rather than as a grouped X-ABDATE line.
                if (isBirthday) {
                    vcardObj.birthday = event;
                } else {
                    vcardObj.addEvent(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one Address per postal row. Only the structured parts are read, not a preformatted
     * address column.
     */
    private void loadAddresses(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String city = cursor.getString(1);
                String country = cursor.getString(2);
                String region = cursor.getString(3);
                String street = cursor.getString(4);
                String postcode = cursor.getString(5);
                int type = cursor.getInt(6);
                String customType = cursor.getString(7);

                // Type 0 is the custom type, which keeps the LABEL column. Any positive code is
                // replaced by the platform's localized label for that code, with an empty string
                // as the default for an unknown code.
                if (type > 0) {
                    customType = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, "").toString();
                }

                Address add = new Address();
                if (city != null) add.city = city;
                if (country != null) add.country = country;
                if (region != null) add.region = region;
                if (street != null) add.street = street;
                if (postcode != null) add.postCode = postcode;
                if (customType != null) add.type = customType;

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.addAddress(add);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one Email per row. Type handling matches addresses: custom rows keep LABEL and the
     * others get the localized label.
     */
    private void loadEmails(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL
            };

            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String email = cursor.getString(1);
                int type = cursor.getInt(2);
                String customType = cursor.getString(3);

                if (type > 0) {
                    customType = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "").toString();
                }

                Email emailObj = new Email();
                if (email != null) emailObj.address = email;
                if (customType != null) emailObj.type = customType;

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.addEmail(emailObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one Phone per row, with the same custom-versus-localized label handling as emails and
     * addresses.
     */
    private void loadPhones(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };

            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String number = cursor.getString(1);
                int type = cursor.getInt(2);
                String customType = cursor.getString(3);

                // For example, TYPE_MOBILE (2) yields the resource label for mobile in the device
                // language, and that text lands verbatim after TEL;TYPE= in the output.
                if (type > 0) {
                    customType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                }

                Phone phone = new Phone();
                if (number != null) phone.number = number;
                if (customType != null) phone.type = customType;

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.addPhone(phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a StructuredName from the name row. A contact keeps only one, so with several name
     * rows the last one read wins. Null columns leave the matching field unset, and
     * createVcardString turns unset parts into empty N components.
     */
    private void loadNames(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String displayName = cursor.getString(1);
                String prefix = cursor.getString(2);
                String firstName = cursor.getString(3);
                String middleName = cursor.getString(4);
                String lastName = cursor.getString(5);
                String suffix = cursor.getString(6);
                String phoneticFirst = cursor.getString(7);
                String phoneticLast = cursor.getString(8);

                StructuredName name = new StructuredName();
                if (displayName != null) name.displayName = displayName;
                if (prefix != null) name.prefix = prefix;
                if (firstName != null) name.given = firstName;
                if (middleName != null) name.middle = middleName;
                if (lastName != null) name.family = lastName;
                if (suffix != null) name.suffix = suffix;
                if (phoneticFirst != null) name.phoneticGiven = phoneticFirst;
                if (phoneticLast != null) name.phoneticFamily = phoneticLast;

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.name = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * One Organization per contact, and the last row wins. A row whose three columns are all null
     * still replaces an earlier organization.
     */
    private void loadOrganizations(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                    ContactsContract.CommonDataKinds.Organization.TITLE
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String company = cursor.getString(1);
                String department = cursor.getString(2);
                String title = cursor.getString(3);

                Organization organization = new Organization();
                if (company != null) organization.company = company;
                if (department != null) organization.department = department;
                if (title != null) organization.title = title;

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.organization = organization;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the stored photo blob and keeps it as single-line Base64, because NO_WRAP adds no line
     * breaks, so the PHOTO property stays on one line. The last non-null blob wins.
     */
    private void loadPhotos(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Photo.PHOTO
            };
            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                byte[] byteArray = cursor.getBlob(1);
                if (byteArray != null) {
                    String photoString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    Vcard vcardObj = getOrCreateVcard(id);
                    vcardObj.photo = photoString;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one Relation per row. Type handling is as for addresses, so custom relations keep
     * LABEL.
     */
    private void loadRelations(Context context) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Relation.NAME,
                    ContactsContract.CommonDataKinds.Relation.TYPE,
                    ContactsContract.CommonDataKinds.Relation.LABEL
            };

            String selection = mimeTypeSelection();
            String[] selectionArgs = {
                    ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
            };
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);

                if (!contactIds.contains(id)) {
                    continue;
                }

                String name = cursor.getString(1);
                int type = cursor.getInt(2);
                String customType = cursor.getString(3);

                if (type > 0) {
                    customType = ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(), type, "").toString();
                }

                Relation relation = new Relation();
                if (name != null) relation.name = name;
                if (customType != null) relation.type = customType;

                Vcard vcardObj = getOrCreateVcard(id);
                vcardObj.addRelation(relation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the Vcard for a contact ID, creating and registering it on first use. A contact
     * therefore appears in the result only if at least one loader reached this call for it; a
     * requested ID with no kept row of any kind gets no Vcard at all.
     */
    @NonNull
    private Vcard getOrCreateVcard(long id) {
        Vcard vcardObj = vcardsById.get(id);
        if (vcardObj == null) {
            vcardObj = new Vcard();
            vcardObj.id = id;
            vcardsById.put(id, vcardObj);
        }
        return vcardObj;
    }

    /**
     * Writes one card as vCard 3.0 text with newline line endings. Properties appear in a fixed
     * order: header, name parts, nickname, phones, emails, organization, addresses, note, URLs,
     * IMs, relations, birthday, other events, photo, END. A list entry missing its value or its
     * label is dropped rather than written half-empty.
     */
    public String createVcardString(Context context, Vcard vcard) {
        StringBuilder result = new StringBuilder();
        // Numbers the groupedLogsN item prefixes. The counter is shared by addresses, URLs, IMs,
        // relations and events, so each pair of grouped lines in one card gets a distinct prefix.
        // Example: two addresses followed by one URL use groupedLogs1, groupedLogs2 and
        // groupedLogs3.
        int groupCount = 0;
        result.append("BEGIN:VCARD\n");
        result.append("VERSION:3.0\n");
        // Product identifier built from the app name and a version string supplied by the two
        // logic singletons; neither value is escaped.
        result.append(String.format("PRODID:-//%s//%s//Android\n",
                PackageLogic.getInstance().getAppName(context),
                SettingsLogic.getInstance().getSimplerVersion(context)));

        StructuredName name = vcard.name;
        if (name != null) {
            // N is written whenever a name object exists, with empty slots for null parts, in the
            // order family, given, middle, prefix, suffix. Example: family Doe and given Ann with
            // nothing else gives N:Doe;Ann;;;
            result.append(String.format("N:%s;%s;%s;%s;%s\n"
                    , escapeOrEmpty(name.family)
                    , escapeOrEmpty(name.given)
                    , escapeOrEmpty(name.middle)
                    , escapeOrEmpty(name.prefix)
                    , escapeOrEmpty(name.suffix)
            ));

            if (name.displayName != null) {
                result.append(String.format("FN:%s\n", escapeOrEmpty(name.displayName)));
            }

            if (name.phoneticGiven != null) {
                result.append(String.format("X-PHONETIC-FIRST-NAME:%s\n", escapeOrEmpty(name.phoneticGiven)));
            }

            if (name.phoneticFamily != null) {
                result.append(String.format("X-PHONETIC-LAST-NAME:%s\n", escapeOrEmpty(name.phoneticFamily)));
            }
        }

        if (vcard.nickName != null && !vcard.nickName.isEmpty()) {
            result.append(String.format("NICKNAME:%s\n", escapeOrEmpty(vcard.nickName)));
        }

        ArrayList<Phone> phones = vcard.phones;
        if (phones != null) {
            for (Phone phone : phones) {
                String number = phone.number;
                String type = phone.type;

                // A phone without a number or without a label is left out entirely rather than
                // written with an empty part.
                if (number == null || type == null) {
                    continue;
                }

                result.append(String.format("TEL;TYPE=%s:%s\n", escapeOrEmpty(type), escapeOrEmpty(number)));
            }
        }

        ArrayList<Email> emails = vcard.emails;
        if (emails != null) {
            for (Email email : emails) {
                String e = email.address;
                String type = email.type;

                if (e == null || type == null) {
                    continue;
                }

                result.append(String.format("EMAIL;TYPE=%s:%s\n", escapeOrEmpty(type), escapeOrEmpty(e)));
            }
        }

        Organization organization = vcard.organization;
        if (organization != null) {
            // ORG is written when either part exists, with the missing one left empty. Example:
            // company Acme with no department gives ORG:Acme; while a title alone gives only a
            // TITLE line.
            if (organization.company != null || organization.department != null) {
                result.append(String.format("ORG:%s;%s\n", escapeOrEmpty(organization.company), escapeOrEmpty(organization.department)));
            }

            if (organization.title != null) {
                result.append(String.format("TITLE:%s\n", escapeOrEmpty(organization.title)));
            }
        }

        ArrayList<Address> addresses = vcard.addresses;
        if (addresses != null) {
            for (Address address : addresses) {
                if (address == null) {
                    continue;
                }
                groupCount += 1;
                // ADR leaves its first two components empty and fills street, city, region, postal
                // code and country after them; a null type gives an empty type=. Example: the
                // first address with type Home, street Main 1 and city Oslo gives
                // groupedLogs1.ADR;type=Home:;;Main 1;Oslo;;; followed by groupedLogs1.X-ABADR:
                // under the same prefix.
                result
                        .append(String.format("groupedLogs%d.ADR;type=%s:;;%s;%s;%s;%s;%s\ngroupedLogs%d.X-ABADR:\n"
                                , groupCount
                                , escapeOrEmpty(address.type)
                                , escapeOrEmpty(address.street)
                                , escapeOrEmpty(address.city)
                                , escapeOrEmpty(address.region)
                                , escapeOrEmpty(address.postCode)
                                , escapeOrEmpty(address.country)
                                , groupCount
                        ));
            }
        }

        // The note is escaped, so its newlines become the two characters \n and the property stays
        // on one line.
        if (vcard.note != null && !vcard.note.isEmpty()) {
            result.append(String.format("NOTE:%s\n", escapeOrEmpty(vcard.note)));
        }

        ArrayList<String> urls = vcard.urls;
        if (urls != null) {
            for (String url : urls) {
                if (url == null) {
                    continue;
                }
                groupCount += 1;
                // Each URL gets its own group prefix and the fixed label Other, since the loader
                // keeps no URL type.
                result.append(String.format("groupedLogs%d.URL:%s\ngroupedLogs%d.X-ABLabel:Other\n",
                        groupCount, escapeOrEmpty(url), groupCount));
            }
        }

        ArrayList<Im> ims = vcard.ims;
        if (ims != null) {
            for (Im im : ims) {
                String address = im.handle;
                String type = im.type;

                if (address == null || type == null) {
                    continue;
                }

                groupCount += 1;
                // The label from loadIms goes into X-SERVICE-TYPE and the handle is the value. The
                // paired X-ABLabel line is always Other.
                result.append(String.format("groupedLogs%d.IMPP;X-SERVICE-TYPE=%s:%s\ngroupedLogs%d.X-ABLabel:Other\n",
                        groupCount, escapeOrEmpty(type), escapeOrEmpty(address), groupCount));
            }
        }

        ArrayList<Relation> relations = vcard.relations;
        if (relations != null) {
            for (Relation relation : relations) {
                String relationName = relation.name;
                String type = relation.type;

                if (relationName == null || type == null) {
                    continue;
                }

                groupCount += 1;
                // The relation name is the value, and its label, custom or localized, goes into
                // the paired X-ABLabel line.
                result.append(String.format("groupedLogs%d.X-ABRELATEDNAMES;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n",
                        groupCount, escapeOrEmpty(relationName), groupCount, escapeOrEmpty(type)));
            }
        }

        Event birthday = vcard.birthday;
        if (birthday != null && birthday.date != null && !birthday.date.isEmpty()) {
            // The birthday date is written as stored, without escaping, and only when it is
            // non-empty; its Birthday label is not used.
            result.append(String.format("BDAY;value=date:%s\n", birthday.date));
        }

        ArrayList<Event> events = vcard.events;
        if (events != null) {
            for (Event event : events) {
                String date = event.date;
                String type = event.type;

                if (date == null || type == null) {
                    continue;
                }

                groupCount += 1;
                // Non-birthday events carry the label chosen in loadEvents, such as Anniversary,
                // Other or a custom label, in the X-ABLabel line.
                result.append(String.format("groupedLogs%d.X-ABDATE;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n",
                        groupCount, escapeOrEmpty(date), groupCount, escapeOrEmpty(type)));
            }
        }

        // Photo text is Base64, whose alphabet contains none of \ ; , or newline, so it is written
        // without escape.
        if (vcard.photo != null && !vcard.photo.isEmpty()) {
            result.append(String.format("PHOTO;TYPE=JPEG;ENCODING=B:%s\n", vcard.photo));
        }

        result.append("END:VCARD\n");
        return result.toString();
    }

    /**
     * Backslash-escapes a backslash and the vCard separators and turns a newline into the two
     * characters \n; vCard 3.0 has no escape for ':', so it stays as is. The patterns are regexes,
     * and the source text "\\\\;" is the replacement \\; which yields a literal backslash before
     * ';'. Example: a;b,c becomes a\;b\,c. Backslashes are doubled first, so the ones the later
     * steps add are not doubled again.
     */
    private String escape(String value) {
        return value.replace("\\", "\\\\")
                .replaceAll(";", "\\\\;")
                .replaceAll(",", "\\\\,")
                .replaceAll("\n", "\\\\n");
    }

    /**
     * Null becomes an empty string so that N, ORG and ADR keep their component positions; non-null
     * text goes through escape.
     */
    private String escapeOrEmpty(String value) {
        return value != null ? escape(value) : "";
    }

    /**
     * Stores the ID set, starts a fresh map, then runs the twelve loaders synchronously on the
     * calling thread, each issuing one full-table query. Each loader writes its own Vcard fields,
     * so their order does not change which values survive. A failing query leaves only its own
     * kind empty, because each loader catches its own exception.
     */
    public ArrayList<Vcard> start(Context context, HashSet<Long> ids) {
        this.contactIds = ids;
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
        return getVcardList();
    }
}
