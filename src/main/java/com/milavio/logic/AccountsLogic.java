package com.milavio.logic;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.milavio.R;
import com.milavio.data.filterresult.ContactAccount;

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
        accountsMap = null;
    }

    private LinkedHashMap<String, ContactAccount> accountsMap;

    /** The accounts holding contacts, by key, each with its contacts' ids (read once until resetLogic). */
    public synchronized LinkedHashMap<String, ContactAccount> getAccountsMap(Context context) {
        if (accountsMap != null) return accountsMap;
        LinkedHashMap<String, ContactAccount> map = new LinkedHashMap<>();
        String[] projection = {ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME};
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection,
                ContactsContract.RawContacts.DELETED + "=0", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String key = getAccountKey(cursor.getString(1), cursor.getString(2));
                ContactAccount account = map.get(key);
                if (account == null) {
                    String type = cursor.getString(1);
                    String name = cursor.getString(2) != null ? cursor.getString(2) : context.getString(R.string.Phone);
                    account = new ContactAccount(key, name, type, getAccountAppName(context, type));
                    map.put(key, account);
                }
                if (!account.getContactsIds().contains(cursor.getLong(0))) account.getContactsIds().add(cursor.getLong(0));
            }
        }
        accountsMap = map;
        return map;
    }

    public ContactAccount getAccountByKey(Context context, String key) {
        return getAccountsMap(context).get(key);
    }

    /** The name of the app that syncs accounts of this type (the device for none). */
    private static String getAccountAppName(Context context, String type) {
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
}
