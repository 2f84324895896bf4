package com.milavio.logic;

import com.milavio.application.SimplerApplication;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.utils.FilesUtils;

/**
 * Work that follows changes of the device's contacts.
 */
public class TasksLogic {

    private static final String CONTACTS_ON_CHANGE_TIME = "contacts_on_change_time";

    private static TasksLogic instance;

    public static synchronized TasksLogic getInstance() {
        if (instance == null) instance = new TasksLogic();
        return instance;
    }

    /** The contacts changed outside the app (e.g. in the editor): the search index follows them. */
    public void handleContactsDataBaseChange() {
        FilesUtils.saveToPreferences(CONTACTS_ON_CHANGE_TIME, System.currentTimeMillis());
        new FtsContactsRepository(SimplerApplication.getContext()).index(null);
    }

    /** When the contacts last changed (0 before any change was seen). */
    public long getContactsOnChangeTime() {
        return FilesUtils.getLongFromPreferences(CONTACTS_ON_CHANGE_TIME, 0L);
    }
}
