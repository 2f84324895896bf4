/*
 * Handles every button of the merge confirmation dialog. Any button closes the dialog. Only the
 * positive one, and only while the fragment is still attached, queues a backup of the ids
 * MergeLogic reports and then starts the merge.
 */
package com.milavio.ui.fragments.merge;

import android.content.DialogInterface;

import com.milavio.logic.BackupLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.runnables.BackupContactsRunnable;
import com.milavio.logic.BackThreadLogic;

/** The merge confirmation: Merge backs the selected contacts up, then merges them (both on the background thread). */
class MergeConfirmListener implements DialogInterface.OnClickListener {

    private final MergeSummaryFragment fragment;

    MergeConfirmListener(MergeSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The dialog is already dismissed at this point, so a negative button or a detached
        // fragment simply ends here and starts nothing.
        if (which != DialogInterface.BUTTON_POSITIVE || !fragment.isAdded()) {
            return;
        }
        MergeLogic mergeLogic = MergeLogic.getInstance();
        // The backup is handed to the background executor before the merge is started, and it is
        // tagged with the merge backup mode.
        BackThreadLogic.getInstance().execute(new BackupContactsRunnable(BackupLogic.MODE_MERGE, mergeLogic.getIdsForBackup()));
        mergeLogic.startMergeContactsRunnable(false);
    }
}
