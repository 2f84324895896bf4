package com.milavio.data.filterresult;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.logic.AccountsLogic;

import java.util.LinkedHashSet;

/**
 * An account the contacts are kept in (type and name; both empty for the device's own contacts),
 * with the ids of its contacts.
 */
public class ContactAccount {

    private final String type;
    private final String accountName;
    private final LinkedHashSet<Long> accountContactsIds = new LinkedHashSet<>();

    public ContactAccount(String type, String accountName) {
        this.type = type;
        this.accountName = accountName;
    }

    /** AccountsLogic.getAccountKey of the account. */
    public String getKey() {
        return AccountsLogic.getAccountKey(type, accountName);
    }

    public String getType() {
        return type;
    }

    public String getAccountName() {
        return accountName;
    }

    /** The account type names the app that syncs it. */
    public String getPackageName() {
        return type;
    }

    public LinkedHashSet<Long> getContactsIds() {
        return accountContactsIds;
    }

    /** The name shown for the account (the device's for its own contacts). */
    public String getName() {
        return accountName != null && !accountName.isEmpty() ? accountName
                : SimplerApplication.getContext().getString(R.string.Phone);
    }

    /** The name of the app that syncs the account. */
    public String getAppName() {
        return AccountsLogic.getAccountAppName(SimplerApplication.getContext(), type);
    }
}
