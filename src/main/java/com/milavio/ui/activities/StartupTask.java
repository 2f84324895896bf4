package com.milavio.ui.activities;

import android.os.AsyncTask;

import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.services.IncreaseScoreCoroutineWorkerKt;
import com.milavio.utils.FilesUtils;

/**
 * The home's start-up work off the main thread: refreshes the caller-ID state of the session and
 * sends the user's score once.
 */
class StartupTask extends AsyncTask<Void, Void, Void> {

    private final ContactsAppActivity activity;

    StartupTask(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        CallerIdLogic.getInstance().refreshCallerIdEnabled();
        if (LoginLogic.getInstance().isUserLoggedIn() && !FilesUtils.getBooleanFromPreferences("scoreSent", false)) {
            IncreaseScoreCoroutineWorkerKt.startIncreaseScoreCoroutineWorker(activity.getApplicationContext());
        }
        return null;
    }
}
