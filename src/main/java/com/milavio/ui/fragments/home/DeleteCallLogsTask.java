/*
 * Runs as an AsyncTask: doInBackground removes the given call-log rows from the provider, and
 * onPostExecute closes the activity on the main thread when at least one row was deleted.
 */
package com.milavio.ui.fragments.home;

import android.os.AsyncTask;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;

/**
 * Deletes the shown calls from the call log by their ids, then closes the call-log details.
 */
class DeleteCallLogsTask extends AsyncTask<String[], Void, Integer> {

    private final CallLogDetailsFragmentOld fragment;
    private final FragmentActivity activity;

    DeleteCallLogsTask(CallLogDetailsFragmentOld fragment) {
        this.fragment = fragment;
        // Taken at construction, so the fragment must already be attached to its activity when the
        // task is created.
        this.activity = fragment.getActivity();
    }

    @Override
    protected Integer doInBackground(String[]... params) {
        String[] ids = params[0];
        // An empty id array returns 0 without a query, which also leaves the screen open.
        if (ids.length == 0) return 0;
        // One placeholder per id, so three ids give "_id IN (?,?,?)"; the ids are bound as
        // arguments instead of being written into the SQL.
        String selection = CallLog.Calls._ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
        try {
            return activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, selection, ids);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing permission, counts as nothing deleted.
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer deleted) {
        // Closes the activity only when something was deleted and the fragment is still added.
        if (deleted > 0 && fragment.isAdded()) activity.finish();
    }
}
