/*
 * Reads the device's contacts through the contacts provider and turns them into vCard 3.0 text,
 * grouped by the account that holds each contact. start drives one pass. It first builds accounts
 * from raw contacts and drops contacts duplicated outside the listed system account types. It then
 * runs one loader per data kind, each filling a shared map of contact id to Vcard, and finally
 * pairs each account with the cards of its contacts that are not opted out. The maps are instance
 * fields replaced on each start call, so the data loaders depend on loadContacts having run first.
 * createVcardString renders one Vcard into text on its own.
 */
package com.milavio.generators;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Patterns;

import androidx.annotation.NonNull;

import com.orhanobut.logger.Logger;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.vcards.Account;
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
import java.util.Iterator;
import java.util.Map;

public class VcardGeneratorByAccounts {

    /**
     * Set by start and used by every loader for the content resolver and resources.
     * createVcardString also reads the app name through it, so start must have run before a card
     * is rendered.
     */
    private Context context;
    /**
     * Keyed by account type, an underscore, then account name. Two accounts of the same type with
     * different names therefore stay separate entries.
     */
    private HashMap<String, Account> accountMap;
    /**
     * One Vcard per contact id, shared by all loaders so each one adds its data kind to the same
     * card.
     */
    private HashMap<Long, Vcard> vcardHashMap;
    /**
     * Null when opt-out is disabled, which makes isOptedOut return false for every contact.
     */
    private HashMap<Long, Boolean> optedOutContactMap;

    /**
     * Builds an Account for one type and name pair and registers it in the given map under key.
     * The readable type comes from the label resource of the authenticator registered for that
     * account type. When no authenticator matches, or its label is null, the type is the empty
     * string. The email field copies name only when the whole name matches the platform email
     * pattern, otherwise it is empty. The packageName field holds the raw account type string.
     */
    @NonNull
    private Account createAccount(HashMap<String, Account> accountMap, String name,
                                  String type, String key) {
        PackageManager packageManager = context.getPackageManager();
        AuthenticatorDescription authenticator = findAuthenticatorDescription(type,
                AccountManager.get(context).getAuthenticatorTypes());
        CharSequence label = authenticator != null ? packageManager
                .getText(authenticator.packageName, authenticator.labelId, null) : null;
        // After this line label always holds a String, which is what makes the cast on the
        // assignment to account.type below succeed.
        label = label != null ? label.toString() : "";
        String email = Patterns.EMAIL_ADDRESS.matcher(name).matches() ? name : "";
        Account account = new Account();
        account.name = name;
        account.packageName = type;
        account.key = key;
        account.email = email;
        account.type = (String) label;
        accountMap.put(key, account);
        return account;
    }

    /**
     * Walks every raw contact the selection admits and files its contact id under the account it
     * belongs to, creating accounts on first sight. Rows come back ordered by display name, so ids
     * are added to each account in that order, and the grouped cards keep that order. A contact
     * with raw contacts in several accounts ends up in each of them until filterAccounts prunes
     * it.
     */
    private void loadRawContacts(boolean optOutEnabled) {
        Cursor rawContactsCursor = null;
        try {
            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            String[] projection = {ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
            String selection = buildRawContactSelection(optOutEnabled);
            rawContactsCursor = context.getContentResolver().query(uri, projection, selection,
                    null, ContactsContract.Contacts.DISPLAY_NAME);
            // A null cursor throws here, and the catch below only prints it, leaving accountMap
            // with whatever was added so far.
            while (rawContactsCursor.moveToNext()) {
                long contactId = rawContactsCursor.getLong(0);
                String name = rawContactsCursor.getString(1);
                String type = rawContactsCursor.getString(2);
                // Rows without an account name or type are skipped, so such contacts are never
                // exported.
                if (name == null || type == null) {
                    continue;
                }
                // For example, a raw contact of type com.google with account name n gets the key
                // com.google_n, and every later row with the same pair reuses that Account.
                String key = type + "_" + name;
                Account account = accountMap.get(key);
                if (account == null) {
                    account = createAccount(accountMap, name, type, key);
                }
                account.addId(contactId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rawContactsCursor != null) {
                rawContactsCursor.close();
            }
        }
    }

    /**
     * Builds the result of start. For each account it looks up the card of every id and keeps it
     * unless the contact is opted out or never got a card. A card exists only if some loader found
     * a data row for the id. Accounts left with no cards are omitted, so every list in the
     * returned map is non-empty.
     */
    private HashMap<Account, ArrayList<Vcard>> groupVcardsByAccount() {
        HashMap<Account, ArrayList<Vcard>> map = new HashMap<>();
        for (Account account : accountMap.values()) {
            ArrayList<Long> ids = account.getIds();
            if (ids.isEmpty())
                continue;
            ArrayList<Vcard> vcards = new ArrayList<>();
            for (Long id : ids) {
                if (!isOptedOut(id)) {
                    Vcard vcard = vcardHashMap.get(id);
                    if (vcard != null)
                        vcards.add(vcard);
                    continue;
                }
                // Opted-out contacts are only logged, by display name when a structured name was
                // loaded, otherwise by the card's toString.
                Vcard optedOut = vcardHashMap.get(id);
                if (optedOut != null)
                    Logger.e("opt out: " + (optedOut.name != null ? optedOut.name.displayName : optedOut.toString()));
            }
            if (vcards.isEmpty())
                continue;
            map.put(account, vcards);
        }
        return map;
    }

    /**
     * Builds the raw-contact filter. With opt-out enabled, every raw contact of type com.google is
     * admitted. Otherwise only com.google raw contacts with a positive contact id whose contact
     * has a group-membership row in view_data are admitted. Both branches then add non-google raw
     * contacts with a positive contact id.
     */
    @NonNull
    private String buildRawContactSelection(boolean optOutEnabled) {
        String query = optOutEnabled ? String.format("%s = 'com.google'", ContactsContract.RawContacts.ACCOUNT_TYPE) : String.format("%s IN (SELECT %s FROM %s WHERE %s = '%s') AND %s = 'com.google' AND %s > 0",
                ContactsContract.RawContacts.CONTACT_ID, ContactsContract.Data.CONTACT_ID, "view_data", ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.CONTACT_ID);
        // The OR has no parentheses, but SQL binds AND tighter than OR, so the first branch stays
        // one operand. A row is admitted by that branch or by this clause.
        query += " OR " + String.format("%s != 'com.google' AND %s > 0", ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.CONTACT_ID);
        return query;
    }

    /**
     * Adds one Address per postal-address data row to the contact's card. Components that are null
     * in the row are left unset on the Address.
     */
    private void loadPostalAddresses() {
        Cursor addressCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL};
            // The selection is MIMETYPE = ? bound to the postal-address item type, so only rows of
            // that kind are read from the shared Data table.
            addressCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                    null);
            while (addressCursor.moveToNext()) {
                long contactId = addressCursor.getLong(0);
                String city = addressCursor.getString(1);
                String country = addressCursor.getString(2);
                String region = addressCursor.getString(3);
                String street = addressCursor.getString(4);
                String postalCode = addressCursor.getString(5);
                int typeCode = addressCursor.getInt(6);
                String label = addressCursor.getString(7);
                // A positive type code is replaced by the platform's localized label for it, for
                // example the home type yields its home label. Type 0 is the custom type and keeps
                // the row's LABEL column, which may be null.
                if (typeCode > 0)
                    label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), typeCode, "").toString();
                Address address = new Address();
                if (city != null)
                    address.city = city;
                if (country != null)
                    address.country = country;
                if (region != null)
                    address.region = region;
                if (street != null)
                    address.street = street;
                if (postalCode != null)
                    address.postCode = postalCode;
                if (label != null)
                    address.type = label;
                getOrCreateVcard(contactId).addAddress(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (addressCursor != null) {
                addressCursor.close();
            }
        }
    }

    /**
     * Returns the first authenticator whose type equals the account type, or null when none
     * matches.
     */
    private static AuthenticatorDescription findAuthenticatorDescription(String type,
                                                                         AuthenticatorDescription[] authenticators) {
        try {
            for (AuthenticatorDescription item : authenticators) {
                if (item.type.equals(type)) {
                    return item;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one Email per email data row. The label follows the same rule as for addresses: a
     * positive type code gives the platform label, and type 0 keeps the custom LABEL column.
     */
    private void loadEmails() {
        Cursor emailCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL};
            emailCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                    null);
            while (emailCursor.moveToNext()) {
                long contactId = emailCursor.getLong(0);
                String email = emailCursor.getString(1);
                int typeCode = emailCursor.getInt(2);
                String label = emailCursor.getString(3);
                if (typeCode > 0)
                    label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), typeCode, "").toString();
                Email newEmail = new Email();
                if (email != null)
                    newEmail.address = email;
                if (label != null)
                    newEmail.type = label;
                getOrCreateVcard(contactId).addEmail(newEmail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }
    }

    /**
     * Reads event rows and files them either as the card's single birthday or as extra events. The
     * stored date string is kept as read from START_DATE.
     */
    private void loadEvents() {
        Cursor eventCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Event.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Event.START_DATE,
                    ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.LABEL};
            eventCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE},
                    null);
            while (eventCursor.moveToNext()) {
                long contactId = eventCursor.getLong(0);
                String date = eventCursor.getString(1);
                int type = eventCursor.getInt(2);
                String typeStr = eventCursor.getString(3);
                boolean isBirthday = false;
                // TYPE_CUSTOM keeps the LABEL column as the type. Anniversary and birthday get
                // fixed English names. Every other code, including the platform's other type,
                // becomes Other.
                switch (type) {
                    case ContactsContract.CommonDataKinds.BaseTypes.TYPE_CUSTOM:
                        // custom events keep their own label
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                        typeStr = "Anniversary";
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                        typeStr = "Birthday";
                        isBirthday = true;
                        break;
                    default:
                        typeStr = "Other";
                }
                Event event = new Event();
                if (date != null)
                    event.date = date;
                if (typeStr != null)
                    event.type = typeStr;
                Vcard vcard = getOrCreateVcard(contactId);
                // Only one birthday is kept per card. If a contact has several birthday rows, the
                // last one read overwrites the earlier ones.
                if (isBirthday)
                    vcard.birthday = event;
                else
                    vcard.addEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }

    /**
     * Adds one Im per instant-messaging data row to the contact's card.
     */
    private void loadIms() {
        Cursor imCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Im.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Im.DATA,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL,
                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL};
            imCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE},
                    null);
            while (imCursor.moveToNext()) {
                long contactId = imCursor.getLong(0);
                // im.handle receives the DATA column, which holds the IM handle. im.type
                // receives the protocol label, from the code or from the custom protocol column.
                String handle = imCursor.getString(1);
                int typeCode = imCursor.getInt(2);
                String customProtocol = imCursor.getString(3);
                // The platform's custom protocol constant is -1, so only rows marked custom keep
                // the CUSTOM_PROTOCOL column. Every non-negative code is replaced by its localized
                // protocol label.
                if (typeCode >= 0)
                    customProtocol = ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), typeCode, "").toString();
                Im im = new Im();
                if (handle != null)
                    im.handle = handle;
                if (customProtocol != null)
                    im.type = customProtocol;
                getOrCreateVcard(contactId).addIm(im);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (imCursor != null) {
                imCursor.close();
            }
        }
    }

    /**
     * Nickname is a single field on the card, so when a contact has several nickname rows the last
     * one read wins. Null names leave the field untouched.
     */
    private void loadNicknames() {
        Cursor nicknameCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Nickname.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Nickname.NAME};
            nicknameCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
                    null);
            while (nicknameCursor.moveToNext()) {
                long contactId = nicknameCursor.getLong(0);
                String name = nicknameCursor.getString(1);
                if (name != null)
                    getOrCreateVcard(contactId).nickName = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (nicknameCursor != null) {
                nicknameCursor.close();
            }
        }
    }

    /**
     * Same single-value rule as nicknames: the last non-null note row for a contact replaces
     * earlier ones.
     */
    private void loadNotes() {
        Cursor noteCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Note.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Note.NOTE};
            noteCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                    null);
            while (noteCursor.moveToNext()) {
                long contactId = noteCursor.getLong(0);
                String note = noteCursor.getString(1);
                if (note != null)
                    getOrCreateVcard(contactId).note = note;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (noteCursor != null) {
                noteCursor.close();
            }
        }
    }

    /**
     * Builds one Organization per row and assigns it to the card, so a contact with several
     * organization rows keeps only the last one read.
     */
    private void loadOrganizations() {
        Cursor organizationCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                    ContactsContract.CommonDataKinds.Organization.TITLE};
            organizationCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                    null);
            while (organizationCursor.moveToNext()) {
                long contactId = organizationCursor.getLong(0);
                String company = organizationCursor.getString(1);
                String department = organizationCursor.getString(2);
                String title = organizationCursor.getString(3);
                Organization organization = new Organization();
                if (company != null)
                    organization.company = company;
                if (department != null)
                    organization.department = department;
                if (title != null)
                    organization.title = title;
                getOrCreateVcard(contactId).organization = organization;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (organizationCursor != null) {
                organizationCursor.close();
            }
        }
    }

    /**
     * Adds one Phone per phone data row. A positive type code gives the platform label, for
     * example the mobile type gives its mobile label, while type 0 keeps the custom LABEL column.
     */
    private void loadPhones() {
        Cursor phoneCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL};
            phoneCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                    null);
            while (phoneCursor.moveToNext()) {
                long contactId = phoneCursor.getLong(0);
                String phone = phoneCursor.getString(1);
                int typeCode = phoneCursor.getInt(2);
                String label = phoneCursor.getString(3);
                if (typeCode > 0)
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), typeCode, "").toString();
                Phone newPhone = new Phone();
                if (phone != null)
                    newPhone.number = phone;
                if (label != null)
                    newPhone.type = label;
                getOrCreateVcard(contactId).addPhone(newPhone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
    }

    /**
     * Stores the contact's photo blob as Base64 text on the card. Rows with a null blob are
     * skipped, and with several photo rows the last non-null one wins.
     */
    private void loadPhotos() {
        Cursor photoCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Photo.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Photo.PHOTO};
            photoCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                    null);
            while (photoCursor.moveToNext()) {
                long contactId = photoCursor.getLong(0);
                byte[] photoBytes = photoCursor.getBlob(1);
                if (photoBytes != null) {
                    // NO_WRAP keeps the Base64 text on one line, so createVcardString can append
                    // it to the PHOTO line without folding.
                    String photo = Base64.encodeToString(photoBytes, Base64.NO_WRAP);
                    getOrCreateVcard(contactId).photo = photo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (photoCursor != null) {
                photoCursor.close();
            }
        }
    }

    /**
     * Adds one Relation per relation data row, with the same labelling rule as phones and emails.
     */
    private void loadRelations() {
        Cursor relationCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Relation.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Relation.NAME,
                    ContactsContract.CommonDataKinds.Relation.TYPE,
                    ContactsContract.CommonDataKinds.Relation.LABEL};
            relationCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE},
                    null);
            while (relationCursor.moveToNext()) {
                long contactId = relationCursor.getLong(0);
                String name = relationCursor.getString(1);
                int typeCode = relationCursor.getInt(2);
                String label = relationCursor.getString(3);
                if (typeCode > 0)
                    label = ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(), typeCode, "").toString();
                Relation relation = new Relation();
                if (name != null)
                    relation.name = name;
                if (label != null)
                    relation.type = label;
                getOrCreateVcard(contactId).addRelation(relation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (relationCursor != null) {
                relationCursor.close();
            }
        }
    }

    /**
     * Builds a StructuredName from each name row and assigns it to the card. A contact with
     * several name rows ends with the last one read.
     */
    private void loadNames() {
        Cursor nameCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME};
            nameCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                    null);
            while (nameCursor.moveToNext()) {
                long contactId = nameCursor.getLong(0);
                String displayName = nameCursor.getString(1);
                String prefix = nameCursor.getString(2);
                String given = nameCursor.getString(3);
                String middle = nameCursor.getString(4);
                String family = nameCursor.getString(5);
                String suffix = nameCursor.getString(6);
                String phoneticFirstName = nameCursor.getString(7);
                String phoneticLastName = nameCursor.getString(8);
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
                if (phoneticFirstName != null)
                    structuredName.phoneticGiven = phoneticFirstName;
                if (phoneticLastName != null)
                    structuredName.phoneticFamily = phoneticLastName;
                getOrCreateVcard(contactId).name = structuredName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (nameCursor != null) {
                nameCursor.close();
            }
        }
    }

    /**
     * Null becomes the empty string, so a missing component still fills its format slot. For
     * example, a name with only family Stone renders as N:Stone;;;;.
     */
    private String escapeValue(String value) {
        return value != null ? escapeVcardText(value) : "";
    }

    /**
     * Lazily creates the card for a contact id, so any loader may be the first to touch a contact.
     * Cards are also created for contacts that belong to no kept account; groupVcardsByAccount
     * simply never looks those ids up.
     */
    @NonNull
    private Vcard getOrCreateVcard(long contactId) {
        Vcard vcard = vcardHashMap.get(contactId);
        if (vcard == null) {
            vcard = new Vcard();
            vcard.id = contactId;
            vcardHashMap.put(contactId, vcard);
        }
        return vcard;
    }

    /**
     * Every website row is added, including a null URL; createVcardString skips nulls when
     * rendering.
     */
    private void loadWebsites() {
        Cursor websiteCursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Website.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Website.URL};
            websiteCursor = context.getContentResolver().query(uri, projection, getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
                    null);
            while (websiteCursor.moveToNext()) {
                long contactId = websiteCursor.getLong(0);
                String url = websiteCursor.getString(1);
                getOrCreateVcard(contactId).addUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (websiteCursor != null) {
                websiteCursor.close();
            }
        }
    }

    /**
     * Resets both maps, reads the opt-out map only when opt-out is enabled, then builds and prunes
     * the accounts. It must run before any data loader, because the loaders write into the
     * vcardHashMap created here.
     */
    private void loadContacts(boolean optOutEnabled) {
        this.vcardHashMap = new HashMap<>();
        this.accountMap = new HashMap<>();
        this.optedOutContactMap = optOutEnabled ? OptOutLogic.getInstance().readOptOutContactsMap() : null;
        loadRawContacts(optOutEnabled);
        filterAccounts();
    }

    /**
     * True only when opt-out data was loaded, the contact id is present in it, and its stored
     * value is false. An id absent from the map, or mapped to true, counts as not opted out.
     */
    private boolean isOptedOut(long contactId) {
        return optedOutContactMap != null && optedOutContactMap.containsKey(contactId) && !optedOutContactMap.get(contactId);
    }

    /**
     * Backslashes are replaced first. Otherwise the backslashes inserted for ';' and ',' would
     * themselves be doubled: a;b would end as a\\;b instead of a\;b.
     */
    private String escapeVcardText(String text) {
        // Escapes a backslash and the vCard separators and turns a line break into the two
        // characters backslash and n; vCard 3.0 has no escape for ':'. For example, "a;b" followed
        // by a newline and "c" becomes a\;b\nc. The doubled backslashes in the replacement are
        // needed because replaceAll treats a single backslash as an escape.
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replaceAll("\n", "\\\\n");
    }

    /**
     * Removes contacts from accounts outside the listed system types when a listed account already
     * holds them, then deletes accounts left with no ids. Listed accounts are not deduplicated
     * against each other. For example, contact 7 held by a com.google account and by an account of
     * an unlisted type is kept only under com.google. If 7 was that other account's only id, the
     * account disappears from accountMap.
     */
    private void filterAccounts() {
        final HashSet<String> systemAccountTypes = new HashSet<>();
        systemAccountTypes.add("com.google");
        systemAccountTypes.add("vnd.sec.contact.phone");
        systemAccountTypes.add("vnd.sec.contact.sim");
        systemAccountTypes.add("vnd.sec.contact.sim2");
        systemAccountTypes.add("com.yahoo.mobile.client.share.account");
        systemAccountTypes.add("com.microsoft.office.outlook.USER_ACCOUNT");
        systemAccountTypes.add("com.android.exchange");
        systemAccountTypes.add("com.android.sim");
        // contacts already held by one of the accounts above are dropped from all other accounts
        final HashSet<Long> duplicateIds = new HashSet<>();
        // The first pass gathers every id held by a listed account, so the second pass can strip
        // them in one removeAll per account.
        for (Account account : accountMap.values()) {
            if (systemAccountTypes.contains(account.packageName)) {
                duplicateIds.addAll(account.getIds());
            }
        }
        for (Account account : accountMap.values()) {
            if (!systemAccountTypes.contains(account.packageName)) {
                // Removal works on the list returned by getIds, which the emptiness check below
                // reads again.
                account.getIds().removeAll(duplicateIds);
            }
        }
        // Deleting through the entry iterator avoids the ConcurrentModificationException that
        // removing from accountMap inside a for-each would raise.
        Iterator<Map.Entry<String, Account>> iterator = accountMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().getIds().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Renders one card as vCard 3.0 lines ending in \n. Text values pass through escapeValue, so
     * nulls render empty and separators are escaped. The BDAY date and the Base64 photo are
     * appended as they are. Properties with missing required values are skipped rather than
     * written half-empty.
     */
    public String createVcardString(Vcard vcard) {
        StringBuilder result = new StringBuilder();
        result.append("BEGIN:VCARD\n");
        result.append("VERSION:3.0\n");
        result.append(String.format("PRODID:-//%s//%s//Android\n", PackageLogic.getInstance().getAppName(context), SettingsLogic.getInstance().getSimplerVersion(context)));
        StructuredName name = vcard.name;
        // One counter is shared by addresses, URLs, IMs, relations and events, so every grouped
        // item gets its own prefix. Two addresses, then one URL, give groupedLogs1, groupedLogs2
        // and groupedLogs3.
        int groupId = 0;
        if (name != null) {
            // The N line is written whenever a name exists, even if all five components are null,
            // which yields N:;;;;.
            result.append(String.format("N:%s;%s;%s;%s;%s\n", escapeValue(name.family), escapeValue(name.given), escapeValue(name.middle), escapeValue(name.prefix), escapeValue(name.suffix)));
            String displayName = name.displayName;
            if (displayName != null) {
                result.append(String.format("FN:%s\n", escapeValue(displayName)));
            }
            String phoneticFirstName = name.phoneticGiven;
            if (phoneticFirstName != null) {
                result.append(String.format("X-PHONETIC-FIRST-NAME:%s\n", escapeValue(phoneticFirstName)));
            }
            String phoneticLastName = name.phoneticFamily;
            if (phoneticLastName != null) {
                result.append(String.format("X-PHONETIC-LAST-NAME:%s\n", escapeValue(phoneticLastName)));
            }
        }
        String nickName = vcard.nickName;
        if (nickName != null && !nickName.isEmpty()) {
            result.append(String.format("NICKNAME:%s\n", escapeValue(nickName)));
        }
        ArrayList<Phone> phones = vcard.phones;
        if (phones != null) {
            for (Phone phone : phones) {
                String phoneNumber = phone.number;
                String phoneType = phone.type;
                // A phone is written only when both number and type are non-null. A custom-type
                // row whose LABEL column was null is dropped here, unless the Phone class itself
                // supplies a default type.
                if (phoneNumber != null && phoneType != null) {
                    result.append(String.format("TEL;TYPE=%s:%s\n", escapeValue(phoneType), escapeValue(phoneNumber)));
                }
            }
        }
        ArrayList<Email> emails = vcard.emails;
        if (emails != null) {
            for (Email email : emails) {
                String address = email.address;
                String emailType = email.type;
                if (address != null && emailType != null) {
                    result.append(String.format("EMAIL;TYPE=%s:%s\n", escapeValue(emailType), escapeValue(address)));
                }
            }
        }
        Organization organization = vcard.organization;
        if (organization != null) {
            String company = organization.company;
            // ORG is written if either company or department is present. A missing part renders
            // empty, so a company Shop with no department gives ORG:Shop;.
            if (company != null || organization.department != null) {
                result.append(String.format("ORG:%s;%s\n", escapeValue(company), escapeValue(organization.department)));
            }
            String title = organization.title;
            if (title != null) {
                result.append(String.format("TITLE:%s\n", escapeValue(title)));
            }
        }
        ArrayList<Address> addresses = vcard.addresses;
        if (addresses != null) {
            for (Address address : addresses) {
                if (address != null) {
                    groupId++;
                    // The ADR value leaves the first two components, post office box and extended
                    // address, empty, then fills street, city, region, postal code and country in
                    // vCard order. An empty X-ABADR line follows under the same group prefix.
                    result.append(String.format("groupedLogs%d.ADR;type=%s:;;%s;%s;%s;%s;%s\ngroupedLogs%d.X-ABADR:\n", groupId, escapeValue(address.type), escapeValue(address.street), escapeValue(address.city), escapeValue(address.region), escapeValue(address.postCode), escapeValue(address.country), groupId));
                }
            }
        }
        String note = vcard.note;
        if (note != null && !note.isEmpty()) {
            result.append(String.format("NOTE:%s\n", escapeValue(note)));
        }
        ArrayList<String> urls = vcard.urls;
        if (urls != null) {
            for (String url : urls) {
                if (url != null) {
                    groupId++;
                    // Each URL is paired with a fixed Other label line under the same group
                    // prefix.
                    result.append(String.format("groupedLogs%d.URL:%s\ngroupedLogs%d.X-ABLabel:Other\n", groupId, escapeValue(url), groupId));
                }
            }
        }
        ArrayList<Im> ims = vcard.ims;
        if (ims != null) {
            for (Im im : ims) {
                String handle = im.handle;
                String type = im.type;
                if (handle != null && type != null) {
                    groupId++;
                    result.append(String.format("groupedLogs%d.IMPP;X-SERVICE-TYPE=%s:%s\ngroupedLogs%d.X-ABLabel:Other\n", groupId, escapeValue(type), escapeValue(handle), groupId));
                }
            }
        }
        ArrayList<Relation> relations = vcard.relations;
        if (relations != null) {
            for (Relation relation : relations) {
                String nameData = relation.name;
                String type = relation.type;
                if (nameData != null && type != null) {
                    groupId++;
                    result.append(String.format("groupedLogs%d.X-ABRELATEDNAMES;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n", groupId, escapeValue(nameData), groupId, escapeValue(type)));
                }
            }
        }
        Event birthday = vcard.birthday;
        if (birthday != null) {
            String date = birthday.date;
            if (date != null && !date.isEmpty()) {
                // The birthday date is written unescaped and only when non-empty. Its text is
                // whatever the provider stored in START_DATE.
                result.append(String.format("BDAY;value=date:%s\n", date));
            }
        }
        ArrayList<Event> events = vcard.events;
        if (events != null) {
            for (Event event : events) {
                String date = event.date;
                String type = event.type;
                if (date != null && type != null) {
                    groupId++;
                    // Other events, including anniversaries and custom ones, become grouped
                    // X-ABDATE lines whose X-ABLabel carries the type name chosen in loadEvents.
                    result.append(String.format("groupedLogs%d.X-ABDATE;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n", groupId, escapeValue(date), groupId, escapeValue(type)));
                }
            }
        }
        String photo = vcard.photo;
        if (photo != null && !photo.isEmpty()) {
            // The photo is declared as JPEG regardless of the blob's content.
            result.append(String.format("PHOTO;TYPE=JPEG;ENCODING=B:%s\n", photo));
        }
        result.append("END:VCARD\n");
        return result.toString();
    }

    /**
     * Runs the full export and returns each kept account with its non-opted-out cards. context
     * must be stored first, since every later step uses it. loadContacts must come before the
     * loaders, and grouping must come last, after all loaders have filled the cards. The loaders
     * themselves only touch separate fields, except that several can create the same card through
     * getOrCreateVcard.
     */
    public HashMap<Account, ArrayList<Vcard>> start(Context context, boolean optOutEnabled) {
        this.context = context;
        loadContacts(optOutEnabled);
        loadNames();
        loadPhones();
        loadEmails();
        loadOrganizations();
        loadNotes();
        loadPostalAddresses();
        loadEvents();
        loadWebsites();
        loadIms();
        loadRelations();
        loadNicknames();
        loadPhotos();
        return groupVcardsByAccount();
    }

    @NonNull
    private String getMimeTypeSelection() {
        return ContactsContract.Data.MIMETYPE + " = ?";
    }
}
