package com.milavio.logic;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.milavio.data.contact.RawContactInfo;
import com.milavio.utils.FilesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.milavio.R;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The accounts the contacts are kept in, read from the provider's raw contacts once and kept
 * until resetLogic.
 */
public class AccountsLogic {

    private static AccountsLogic instance;

    private LinkedHashMap<Long, HashSet<String>> contactToAccountMap;

    public static synchronized AccountsLogic getInstance() {
        if (instance == null) instance = new AccountsLogic();
        return instance;
    }

    /** Key of an account: "type:name" (":" for the device's local contacts). */
    public static String getAccountKey(String type, String name) {
        return (type == null ? "" : type) + ":" + (name == null ? "" : name);
    }

    /** For each contact id, the keys of the accounts holding its raw contacts. */
    public synchronized LinkedHashMap<Long, HashSet<String>> getContactToAccountMap(Context context) {
        if (contactToAccountMap != null) return contactToAccountMap;
        LinkedHashMap<Long, HashSet<String>> map = new LinkedHashMap<>();
        String[] projection = {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                ContactsContract.RawContacts.DELETED + "=0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                HashSet<String> keys = map.get(cursor.getLong(0));
                if (keys == null) {
                    keys = new HashSet<>();
                    map.put(cursor.getLong(0), keys);
                }
                keys.add(getAccountKey(cursor.getString(1), cursor.getString(2)));
            }
        }
        contactToAccountMap = map;
        return map;
    }

    /** Forgets what was read, after the app changed the contacts. */
    public synchronized void resetLogic() {
        contactToAccountMap = null;
    }

    // Raw contacts per contact, and the account types the app must not write to (photos tool)
    private static final HashSet<String> BLACK_LIST = new HashSet<>(Arrays.asList("com.whatsapp",
            "com.facebook.auth.login", "com.facebook.messenger", "com.viber.voip", "org.telegram.messenger", "com.skype.contacts.sync",
            "com.linkedin.android", "org.thoughtcrime.securesms"));

    /** Lower-case types of the accounts that other apps sync one way: what is written there is overwritten. */
    public HashSet<String> getBlackList() {
        return BLACK_LIST;
    }

    /** For each contact id, its raw contacts with their accounts ("" when a raw contact has none). */
    public HashMap<Long, ArrayList<RawContactInfo>> createContactIdToRawContactIdMap(Context context) {
        HashMap<Long, ArrayList<RawContactInfo>> map = new HashMap<>();
        String[] projection = {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                ContactsContract.RawContacts.DELETED + "=0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ArrayList<RawContactInfo> rawContacts = map.get(cursor.getLong(0));
                if (rawContacts == null) {
                    rawContacts = new ArrayList<>();
                    map.put(cursor.getLong(0), rawContacts);
                }
                rawContacts.add(new RawContactInfo(cursor.getLong(1), cursor.isNull(2) ? "" : cursor.getString(2),
                        cursor.isNull(3) ? "" : cursor.getString(3)));
            }
        }
        return map;
    }

    /** The name of the app that syncs accounts of this type (the device for none). */
    public static String getAccountAppName(Context context, String type) {
        if (type == null || type.isEmpty()) return context.getString(R.string.Phone);
        PackageManager packageManager = context.getPackageManager();
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            if (!type.equals(description.type)) continue;
            try {
                return packageManager.getApplicationLabel(packageManager.getApplicationInfo(description.packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                break;
            }
        }
        return type;
    }

    // The accounts as objects (the duplicates search and the merge).

    /** The accounts holding contacts, by key, each with the ids of its contacts (read afresh). */
    public LinkedHashMap<String, com.milavio.data.filterresult.ContactAccount> getAccountsMap(Context context) {
        LinkedHashMap<String, com.milavio.data.filterresult.ContactAccount> accounts = new LinkedHashMap<>();
        String[] projection = {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                ContactsContract.RawContacts.DELETED + "=0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String key = getAccountKey(cursor.getString(1), cursor.getString(2));
                com.milavio.data.filterresult.ContactAccount account = accounts.get(key);
                if (account == null) {
                    account = new com.milavio.data.filterresult.ContactAccount(cursor.getString(1), cursor.getString(2));
                    accounts.put(key, account);
                }
                account.getContactsIds().add(cursor.getLong(0));
            }
        }
        return accounts;
    }

    public com.milavio.data.filterresult.ContactAccount getAccountByKey(Context context, String key) {
        return getAccountsMap(context).get(key);
    }

    public boolean isInBlackList(String packageName) {
        return packageName != null && BLACK_LIST.contains(packageName);
    }

    /** Where new contacts go: the account saved as default (Settings), else the device's own contacts. */
    public com.milavio.data.filterresult.ContactAccount getDefaultAccount(Context context) {
        com.milavio.data.filterresult.ContactAccount account = getAccountByKey(context, FilesUtils.getStringFromPreferences("default_account", null));
        return account != null ? account : new com.milavio.data.filterresult.ContactAccount(null, null);
    }
}
