/*
 * Runs ContactsToDisplayAnalytics off the main thread with the application context, then sets the
 * send_initial_analytics_2 preference to false.
 */
package com.milavio.ui.activities;

import android.os.AsyncTask;

import com.milavio.utils.ContactsToDisplayAnalytics;
import com.milavio.utils.FilesUtils;

/**
 * Sends the first analytics of the address book once.
 */
class SendInitialAnalyticsTask extends AsyncTask<Void, Void, Void> {

    private final ContactsAppActivity activity;

    SendInitialAnalyticsTask(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        new ContactsToDisplayAnalytics().run(activity.getApplicationContext());
        // Written only after run returns, so if run throws, the flag is not cleared.
        FilesUtils.saveToPreferences("send_initial_analytics_2", false);
        return null;
    }
}
