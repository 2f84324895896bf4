package com.milavio.ui.activities;

import android.content.DialogInterface;

import com.milavio.logic.BackupLogic;

/**
 * "Stop backup?": Stop ends the running backup and gives the screen back to the user; Continue
 * lets it run.
 */
class StopBackupDialogListener implements DialogInterface.OnClickListener {

    private final ContactsAppActivity activity;

    StopBackupDialogListener(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BackupLogic.getInstance().stopBackup();
            activity.enableUserTouch(true);
        }
        dialog.dismiss();
    }
}
