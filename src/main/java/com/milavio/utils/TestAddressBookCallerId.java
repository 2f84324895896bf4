/*
 * Compares names from the device address book with names returned by CallerIdLogic and logs match
 * statistics. doit runs checkCallerNames on a thread-pool task. That method builds a
 * contact-id-to-name map and a phone-number-to-contact-id map, then sends every number to
 * checkCallersIdAsync. When the listener fires, reportMatchResults joins the results back to local
 * names by list position and logs each comparison and the totals.
 */
package com.milavio.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;

import com.milavio.data.callerid.Caller;
import com.milavio.interfaces.CheckCallerNameListener;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.QueryLogic;

import java.util.ArrayList;
import java.util.HashMap;

public class TestAddressBookCallerId {

    private void checkCallerNames(Context context) {
        final HashMap<String, String> contactNames = loadLocalNames(context);
        final HashMap<String, String> phoneToContactId = mapPhoneToContactId(context);
        // The same list is sent to the lookup and captured by the listener. reportMatchResults
        // reads callers by index into this list, so the two must stay in the same order.
        final ArrayList<String> phoneNumbers = new ArrayList<>(phoneToContactId.keySet());

        CheckCallerNameListener listener = new CheckCallerNameListener() {
            @Override
            public void onCompleted(HashMap<Integer, Caller> callers) {
                reportMatchResults(phoneNumbers, callers, contactNames, phoneToContactId);
            }
        };

        CallerIdLogic.getInstance().checkCallersIdAsync(context, phoneNumbers, 2, listener);
    }

    private void reportMatchResults(ArrayList<String> phoneNumbers, HashMap<Integer, Caller> callers, HashMap<String, String> contactNames, HashMap<String, String> phoneToContactId) {
        Logger.e("Dana", "---------------------------------------------------------");
        int fail = 0;
        int success = 0;
        int found = 0;

        for (int i = 0; i < phoneNumbers.size(); i++) {
            String num = phoneNumbers.get(i);
            String contactName = contactNames.get(phoneToContactId.get(num));
            Caller caller = callers.get(i);

            // Only callers that exist on the server are compared, ignoring case; a missing name on
            // either side counts as a difference. found counts these, and it is the denominator
            // for the Same and Diff ratios.
            if (caller != null && caller.isExistsInServer()) {
                found++;
                String callerName = caller.getName();
                String msg = String.format("[%s] local name: [%s] <-> caller name: [%s]", num, contactName, callerName);
                if (contactName == null || callerName == null || !contactName.toLowerCase().equals(callerName.toLowerCase())) {
                    Logger.e("Dana", msg);
                    fail++;

                } else {
                    Logger.d("Dana", msg);
                    success++;
                }
            }
        }

        int all = phoneNumbers.size();
        Logger.e("Dana", "---------------------------------------------------------");
        // Percentages are truncated by the int cast, so 3 found of 8 gives 37. When a denominator
        // is 0, the double division yields NaN, which casts to 0 instead of throwing.
        Logger.d("Dana", String.format("Found %s/%s -> %s%%", found, all, (int) (100 * (found / (double) all))));
        Logger.d("Dana", String.format("Same %s/%s -> %s%%", success, found, (int) (100 * (success / (double) found))));
        Logger.d("Dana", String.format("Diff %s/%s -> %s%%", fail, found, (int) (100 * (fail / (double) found))));
        Logger.e("Dana", "---------------------------------------------------------");
    }

    @NonNull
    private HashMap<String, String> loadLocalNames(Context context) {
        Cursor contactsMap = null;
        HashMap<String, String> contactNames = new HashMap<>();

        try {
            contactsMap = QueryLogic.getInstance().getAllContactsMapCursor(context);
            while (contactsMap.moveToNext()) {
                contactNames.put(contactsMap.getString(0), contactsMap.getString(2));
            }

        } catch (Exception e) {
            Logger.e("Dana", e);
            contactNames = new HashMap<>();

        } finally {
            if (contactsMap != null) {
                contactsMap.close();
            }
        }
        return contactNames;
    }

    /**
     * Keys are raw number strings, so the same number in different formats stays as separate
     * entries. A number shared by several contacts keeps only the contact id from the last row
     * read. On failure the map is empty and nothing is checked.
     */
    private HashMap<String, String> mapPhoneToContactId(Context context) {
        Cursor nums = null;
        HashMap<String, String> phoneMap = new HashMap<>();

        try {
            nums = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{(ContactsContract.Data.CONTACT_ID), (ContactsContract.CommonDataKinds.Phone.NUMBER)},
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);

            while (nums.moveToNext()) {
                phoneMap.put(nums.getString(1), nums.getString(0));
            }

        } catch (Exception e) {
            Logger.e("Dana", e);
            phoneMap =  new HashMap<>();

        } finally {
            if (nums != null) {
                nums.close();
            }
        }

        return phoneMap;
    }

    public void doit(final Context context) {
        // The lookup and the local queries run on the thread-pool executor, not on the caller's
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                checkCallerNames(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
