/*
 * Hosts the backup fragment and serves as its OnMainActivityInteractionListener. While touch is
 * turned off through enableUserTouch, Back shows a stop or continue dialog instead of leaving. The
 * dialog is kept in a field so that dismissStopBackupDialog can close it.
 */
package com.milavio.ui.activities;

import android.app.Dialog;
import android.os.Bundle;

import com.milavio.contacts.R;
import com.milavio.interfaces.OnMainActivityInteractionListener;
import com.milavio.ui.fragments.backup.BackupFragment;
import com.milavio.utils.DialogUtils;

/** The backup app's home: the Backups section. While a backup runs, Back offers to stop it. */
public class BackupAppActivity extends BaseActivity implements OnMainActivityInteractionListener {

    private boolean userTouchEnabled = true;
    private Dialog stopBackupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_app);
        setTitle(R.string.Backups);
        setActivityColors();
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment, and replacing it would discard the restored one and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new BackupFragment(), BackupFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public void enableUserTouch(boolean enable) {
        // Only onBackPressed reads this flag, so it gates Back alone.
        userTouchEnabled = enable;
    }

    @Override
    public void dismissStopBackupDialog() {
        if (stopBackupDialog != null) {
            stopBackupDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        if (userTouchEnabled) {
            super.onBackPressed();
        } else {
            stopBackupDialog = DialogUtils.createTwoButtonsDialog(this, getString(R.string.Stop_backup_process_), getString(R.string.Stop),
                    getString(R.string.Continue), new StopBackupDialogListener(this));
            stopBackupDialog.show();
        }
    }
}
