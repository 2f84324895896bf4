package com.milavio.ui.activities;

import android.content.Context;

import com.milavio.logic.MergeLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.SettingsLogic;

/**
 * Looks for duplicates in the background a while after start-up; the drawer's counter shows the
 * count found, and the duplicates notification tells of them when the setting allows.
 */
class FindDuplicatesRunnable implements Runnable {

    private final ContactsAppActivity activity;

    FindDuplicatesRunnable(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            MergeLogic.getInstance().findDuplicates(context);
            if (MergeLogic.getInstance().getTotalDuplicatesCount() > 0 && SettingsLogic.getInstance().getNotifyDuplicates()) {
                NotificationsLogic.getInstance().postMergeDuplicatesNotification(context, MergeLogic.getInstance().getTotalDuplicatesCount());
            }
            activity.runOnUiThread(activity::refreshNavDrawerItems);
        }).start();
    }
}
