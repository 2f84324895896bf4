/*
 * Handles every button of the stop-backup dialog. Only the positive button stops a backup, by
 * calling stopBackup on each BackupFragment in the activity's fragment manager. Any button
 * dismisses the dialog.
 */
package com.milavio.ui.activities;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milavio.ui.fragments.backup.BackupFragment;

/** The stop-backup dialog's buttons: Stop stops the backup the activity's Backups section runs. */
class StopBackupDialogListener implements DialogInterface.OnClickListener {

    private final FragmentActivity activity;

    StopBackupDialogListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // getFragments lists only the fragments added to this manager, so a BackupFragment
            // nested as a child fragment is not reached.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BackupFragment) ((BackupFragment) fragment).stopBackup();
            }
        }
        dialog.dismiss();
    }
}
