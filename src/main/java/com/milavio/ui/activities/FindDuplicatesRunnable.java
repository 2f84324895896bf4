package com.milavio.ui.activities;

import android.content.Context;

import com.milavio.logic.MergeLogic;

/**
 * Looks for duplicates in the background a while after start-up; the drawer's counter shows the
 * count found.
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
            activity.runOnUiThread(activity::refreshNavDrawerItems);
        }).start();
    }
}
