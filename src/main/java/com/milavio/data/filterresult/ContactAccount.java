package com.milavio.data.filterresult;

import java.util.ArrayList;

/**
 * An account contacts are kept in (Google, the device, a messenger...), with the ids of its
 * contacts.
 */
public class ContactAccount {

    private final String key;
    private final String name;
    private final String packageName;
    private final String appName;
    private final ArrayList<Long> contactsIds = new ArrayList<>();

    public ContactAccount(String key, String name, String packageName, String appName) {
        this.key = key;
        this.name = name;
        this.packageName = packageName;
        this.appName = appName;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The account type, which names the app that syncs it. */
    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public ArrayList<Long> getContactsIds() {
        return contactsIds;
    }
}
