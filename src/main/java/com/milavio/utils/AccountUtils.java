/*
 * Lists each distinct device account name once, and returns an empty list when the accounts
 * permission is missing.
 */
package com.milavio.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;

public class AccountUtils {

    /** The names of the device's accounts (none without the accounts permission). */
    public static ArrayList<String> getAccounts(Context context) {
        ArrayList<String> names = new ArrayList<>();
        if (!ContextExtensionsKt.isHavePermission(context, Manifest.permission.GET_ACCOUNTS)) return names;
        for (Account account : AccountManager.get(context).getAccounts()) {
            // Accounts of different types can share a name, so duplicates are skipped and the
            // first-seen order is kept.
            if (!names.contains(account.name)) names.add(account.name);
        }
        return names;
    }
}
