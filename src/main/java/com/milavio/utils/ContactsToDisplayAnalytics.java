/*
 * Compares two contact counts from the Contacts provider and sends the result as bucketed strings
 * to AnalyticsUtils. run checks contacts permission and then starts a thread-pool task. That task
 * counts contacts matching a Google-group-or-non-Google-account filter and contacts in a visible
 * group. It skips reporting unless both counts are positive. The task then reports the gap between
 * the counts and their ratio, each turned into a range label.
 */
package com.milavio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

public class ContactsToDisplayAnalytics {

    /**
     * A count of -1 means the query failed or returned no cursor, so the positive checks skip both
     * failures and empty results. hiddenCount is negative when more contacts are visible than
     * counted.
     */
    private void reportContactsToDisplay(Context context) {

        int googleContactCount = countGoogleContacts(context);
        if (googleContactCount > 0) {
            int visibleContactCount = countVisibleContacts(context);
            if (visibleContactCount > 0) {
                int hiddenCount = googleContactCount - visibleContactCount;
                int percentChange = computeChangePercent(googleContactCount, visibleContactCount);
                String contactsToDisplay = formatBucket(hiddenCount);
                String percentageChangeStr = formatSmallBucket(percentChange);
                AnalyticsUtils.contactsToDisplay(contactsToDisplay, percentageChangeStr);
            }
        }
    }

    /**
     * Truncated percentage of the smaller count over the larger, signed by which is larger. For
     * example, google 200 and visible 150 gives 150/200 = 75. Google 150 and visible 200 gives
     * -75. Equal counts give 0. The magnitude is at most 99 for positive inputs.
     */
    private int computeChangePercent(int googleContactCount, int visibleContactCount) {

        double percentChange = 0;
        if (visibleContactCount < googleContactCount) {
            percentChange = ((double) visibleContactCount / (double) googleContactCount);
            percentChange *= 100;
            return (int) percentChange;
        }

        else if (googleContactCount < visibleContactCount) {
            percentChange = ((double) googleContactCount / (double) visibleContactCount);
            percentChange *= 100;
            return ((int) percentChange) * -1;
        }

        return (int) percentChange;
    }

    /**
     * Maps a signed count to a fixed range label, keeping the sign as "-(label)". For example, 300
     * gives "250-500" and -300 gives "-(250-500)". Values from 1000 to 3999 use 500-wide steps,
     * and 4000 or more gives "4000+".
     */
    private String formatBucket(int count) {

        boolean isNegative = count < 0;
        String formatted = "0";

        int absCount = Math.abs(count);
        if (absCount == 0) {
            formatted = "0";
        }

        else if (absCount < 100) {
            formatted = "1-100";
        }

        else if (absCount < 250) {
            formatted = "100-250";
        }

        else if (absCount < 500) {
            formatted = "250-500";
        }

        else if (absCount < 750) {
            formatted = "500-750";
        }

        else if (absCount < 1000) {
            formatted = "750-1000";
        }

        else if (absCount < 4000) {
            formatted = formatStepRange(absCount, 1000, 500);
        }

        else {
            formatted = "4000+";
        }

        return (isNegative ? String.format("-(%s)", formatted) : formatted);
    }

    /**
     * Steps up from offset until passing value, so the lower bound is inclusive. For example,
     * (2300, 1000, 500) goes 1000, 1500, 2000, 2500 and returns "2000-2500". Exactly 2000 also
     * gives "2000-2500".
     */
    private String formatStepRange(int value, int offset, int step) {
        int i = offset;
        while (i <= value) {
            i += step;
        }

        return String.format("%s-%s", (i - step), i);
    }

    /**
     * Labels a percentage in 10-wide ranges. For example, 75 goes 0, 10, ..., 80 and gives
     * "70-80", and -75 gives "-(70-80)". A magnitude of 100 or more returns "100" with no sign.
     */
    private String formatSmallBucket(int displayChange) {

        boolean isNegative = displayChange < 0;
        String formatted = "0";

        int absCount = Math.abs(displayChange);
        if (absCount == 0) {
            formatted = "0";
        }

        else if (absCount < 100) {
            formatted = formatStepRange(absCount, 0, 10);
            formatted = (isNegative ? String.format("-(%s)", formatted) : formatted);
        }

        else {
            formatted = "100";
        }

        return formatted;
    }

    private int countGoogleContacts(Context context) {

        String joinedIdColumn = "_id";
        String contactLinkColumn = "contact_id";

        // Matches contacts that have a group-membership row under a com.google account, or that
        // have any raw contact whose account_type is not com.google. In SQL, rows with a NULL
        // account_type do not satisfy !=.
        String groupSubQuery = String.format("%s IN (SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s')", joinedIdColumn, contactLinkColumn, "view_data", "mimetype", "vnd.android.cursor.item/group_membership", "account_type", "com.google");
        String nonGoogleSubQuery = String.format("%s IN (SELECT %s FROM %s WHERE %s != '%s')", joinedIdColumn, contactLinkColumn, "view_raw_contacts", "account_type", "com.google");
        String selection = String.format("%s OR %s", groupSubQuery, nonGoogleSubQuery);

        Cursor cursor = null;

        try {
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
            ContentResolver cr = context.getContentResolver();
            // Any exception leaves cursor null, so the method returns -1.
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME);

        }

        catch (Exception e) {
            e.printStackTrace();
        }

        // Extract count
        int count = -1;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    private int countVisibleContacts(Context context) {

        Cursor cursor = null;

        try {
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
            // Counts contacts whose in_visible_group flag is 1.
            String selection = String.format("%s = 1", "in_visible_group");

            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME);

        }

        catch (Exception e) {
            e.printStackTrace();
        }

        // Extract count
        int count = -1;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    public void run(final Context context) {

        // Without contacts permission nothing is queried or reported. Otherwise the provider
        // queries run on the thread-pool executor, off the calling thread.
        if (PermissionUtils.hasContactsPermissions(context)) {

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    reportContactsToDisplay(context);
                    return null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
