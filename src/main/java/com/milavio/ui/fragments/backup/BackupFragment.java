/*
 * Drives a manual backup from a button. startBackup checks that BackupLogic is idle, switches the
 * UI to its running state, and runs startInitialBackup on BackThreadLogic with this fragment as
 * the listener. The progress and completion callbacks update the bar and status text and are
 * ignored once the view is gone. Completion restores the idle UI, reloads the list and reports
 * success, failure or a stop.
 */
package com.milavio.ui.fragments.backup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milavio.contacts.R;
import com.milavio.data.backup.BackupMetaDataV2;
import com.milavio.interfaces.OnMainActivityInteractionListener;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.adapters.BackupsAdapter;
import com.milavio.ui.fragments.BaseFragment;

/**
 * The Backups section: the backups made on this device, and a backup of all contacts with its
 * progress. While the backup runs the host takes no touches, and Back offers to stop it.
 */
public class BackupFragment extends BaseFragment implements BackupLogic.BackupListener {

    /**
     * Bound in onCreateView. Every method below uses them, so none may run before the view is
     * created.
     */
    private Button backupButton;
    private ProgressBar progressBar;
    private TextView statusTextView;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup, container, false);
        backupButton = view.findViewById(R.id.backup_button);
        progressBar = view.findViewById(R.id.progress_bar);
        statusTextView = view.findViewById(R.id.status_text_view);
        listView = view.findViewById(R.id.backups_list_view);
        backupButton.setOnClickListener(v -> startBackup());
        // Also reached from BaseFragment's onViewCreated. Here it runs after backupButton is
        // bound, which setThemeValues needs.
        setThemeValues(view);
        refreshBackups();
        return view;
    }

    @Override
    protected void setThemeValues(View view) {
        backupButton.setBackgroundTintList(ColorStateList.valueOf(SettingsLogic.getPrimaryColor()));
    }

    private void refreshBackups() {
        // A new adapter is built on each call, so a finished backup shows up in the list.
        listView.setAdapter(new BackupsAdapter(getContext(), BackupLogic.getInstance().getBackups(), null));
        // Only the empty case sets the status. Otherwise the text keeps whatever it last showed.
        if (listView.getAdapter().isEmpty()) statusTextView.setText(R.string.No_backups_yet);
    }

    private void startBackup() {
        // A tap while a backup is running does nothing.
        if (BackupLogic.getInstance().isBackupRunning()) return;
        setRunning(true);
        statusTextView.setText(getString(R.string.Backing_up_percent_d, 0));
        // Taken on the main thread before the work is queued. requireContext throws if the
        // fragment is detached.
        final Context context = requireContext().getApplicationContext();
        BackThreadLogic.getInstance().execute(() ->
                BackupLogic.getInstance().startInitialBackup(context, BackupLogic.SCHEDULE_MANUAL, this));
    }

    /** Stops the running backup (the host's stop dialog). */
    public void stopBackup() {
        BackupLogic.getInstance().stopBackup();
    }

    private void setRunning(boolean running) {
        backupButton.setEnabled(!running);
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        // The bar resets to 0 on start, and its max is set to 100 only when the first progress
        // report arrives.
        if (running) progressBar.setProgress(0);
        // Only a host implementing OnMainActivityInteractionListener gets the touch lock. Any
        // other host sees only the fragment's own views change.
        if (getActivity() instanceof OnMainActivityInteractionListener) {
            OnMainActivityInteractionListener host = (OnMainActivityInteractionListener) getActivity();
            host.enableUserTouch(!running);
            // When the backup ends, the stop dialog is dismissed so it is not left offering to
            // stop a finished backup.
            if (!running) host.dismissStopBackupDialog();
        }
    }

    @Override
    public void onBackupProgress(long sent, long total) {
        // A total of 0 or less would divide by zero or give a meaningless percentage. A null view
        // means the callback came after the view was destroyed.
        if (getView() == null || total <= 0) return;
        // Computed in long before the cast. For example, sent 3 and total 8 give 300 / 8 = 37, and
        // sent beyond total is capped at 100.
        int percent = (int) Math.min(100, sent * 100 / total);
        progressBar.setMax(100);
        progressBar.setProgress(percent);
        statusTextView.setText(getString(R.string.Backing_up_percent_d, percent));
    }

    @Override
    public void onBackupDone(BackupMetaDataV2 backup, String error) {
        if (getView() == null) return;
        setRunning(false);
        refreshBackups();
        // A non-null backup means success. Otherwise, a non-null error means failure, and neither
        // means the backup was stopped.
        if (backup != null) {
            statusTextView.setText(R.string.Backup_completed);
        } else if (error != null) {
            statusTextView.setText(getString(R.string.Backup_failed_s, error));
        } else {
            statusTextView.setText(R.string.Backup_stopped);
        }
    }
}
