package com.milavio.logic;

import com.milavio.utils.FilesUtils;

/**
 * Whether the user shares its data (opt-in, the default) or not.
 */
public class OptOutLogic {

    private static final String OPT_IN = "opt_in";

    private static OptOutLogic instance;

    public static synchronized OptOutLogic getInstance() {
        if (instance == null) instance = new OptOutLogic();
        return instance;
    }

    public boolean readOptInPref() {
        return FilesUtils.getBooleanFromPreferences(OPT_IN, true);
    }

    public void writeOptInPref(boolean optIn) {
        FilesUtils.saveToPreferences(OPT_IN, optIn);
    }

    /** Contacts the user chose about (false = left out of backups), by contact id. */
    public java.util.HashMap<Long, Boolean> readOptOutContactsMap() {
        java.util.HashMap<Long, Boolean> map = io.paperdb.Paper.book().read(OPT_OUT_CONTACTS);
        return map != null ? map : new java.util.HashMap<>();
    }

    private static final String OPT_OUT_CONTACTS = "opt_out_contacts";
}
