/*
 * Background task that backs up a set of contacts: run gets the application context and passes the
 * stored mode and contact id list, unchanged, to BackupLogic's back-thread backup.
 */
package com.milavio.runnables;

import android.content.Context;

import com.milavio.application.SimplerApplication;
import com.milavio.logic.BackupLogic;

import java.util.ArrayList;

public class BackupContactsRunnable extends BaseRunnable {

    private int                 backupMode;
    private ArrayList<Long> contactIds;

    public BackupContactsRunnable(int backupMode,
                                  ArrayList<Long>  contactIds) {
        super();
        this.backupMode = backupMode;
        this.contactIds = contactIds;
    }

    @Override
    public void run() {
        Context context = SimplerApplication.getContext();
        // With no application context there is nothing to back up against, so the task ends
        // silently.
        if (context == null) {
            return;
        }

        BackupLogic.getInstance().backThreadBackupContacts(
                context, backupMode, contactIds);
    }
}
