/*
 * Reads the device call log and looks up the address-book contacts of call numbers, through one
 * shared instance that holds no state. Each call-log read goes through query, which fills
 * CallLogData objects newest first. getCallLogContact does the per-number contact lookup that
 * getGroupedCallLogs, getUnknownNumbers and getContactIDFromNumber build on. Any failed read ends
 * as null or an empty list rather than an exception.
 */
package com.milavio.logic;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.milavio.data.calllog.CallLogContact;
import com.milavio.data.calllog.CallLogData;
import com.milavio.data.calllog.GroupedCallLogs;
import com.milavio.utils.StringsUtils;

import java.util.ArrayList;

/**
 * The device's call log (CallLog.Calls) as the app reads it, and the address-book contact of a
 * call's number.
 */
public class CallLogLogic {

    /**
     * The column order matters: query reads these by position 0 to 4 into the CallLogData
     * constructor.
     */
    private static final String[] CALL_PROJECTION = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
            CallLog.Calls.DURATION, CallLog.Calls.TYPE};

    private static CallLogLogic instance;

    public static synchronized CallLogLogic getInstance() {
        if (instance == null) instance = new CallLogLogic();
        return instance;
    }

    /** The contact whose phone matches the number (PhoneLookup), or null when there is none. */
    public CallLogContact getCallLogContact(Context context, String number) {
        if (StringsUtils.isNullOrEmpty(number)) return null;
        // The number is URL-encoded so characters such as '+' or '#' survive as one path segment
        // of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_URI};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 2 is the photo URI; only whether it exists is kept, so a contact without
                // a photo gets false.
                return new CallLogContact(cursor.getLong(0), cursor.getString(1), cursor.getString(2) != null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public CallLogContact getContactIDFromNumber(Activity activity, String number) {
        // A null activity gives null without touching the provider; otherwise this is the same
        // lookup as getCallLogContact.
        return activity == null ? null : getCallLogContact(activity, number);
    }

    /** The missed calls dated from the given time on, newest first. */
    public ArrayList<CallLogData> getMissedCallsSince(Context context, long date) {
        // Both values go in as selection arguments, so the call type and the time in milliseconds
        // are compared as SQL parameters rather than spliced into the text.
        return query(context, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ?",
                new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), String.valueOf(date)});
    }

    /** All the calls of the number (compared the way the device compares numbers), newest first. */
    public GroupedCallLogs getGroupedCallLogs(Context context, String number) {
        ArrayList<CallLogData> calls = new ArrayList<>();
        // The whole log is read and filtered here, because PhoneNumberUtils.compare matches
        // numbers across formats, which a SQL equality on the number column could not.
        for (CallLogData call : query(context, null, null)) {
            if (android.telephony.PhoneNumberUtils.compare(number, call.getPhoneNumber())) calls.add(call);
        }
        if (calls.isEmpty()) return null;
        CallLogContact contact = getCallLogContact(context, number);
        // -1 marks calls with no contact; the grouped result then uses the raw number as its
        // display name.
        long contactId = contact != null ? contact.getId() : -1;
        for (CallLogData call : calls) {
            call.setContactId(contactId);
            if (contact != null) {
                call.setContactName(contact.getName());
                call.setHasPhoto(contact.hasPhoto());
            }
        }
        return new GroupedCallLogs(number, null, contactId, contact != null ? contact.getName() : number, calls);
    }

    /** The numbers of the latest calls that no address-book contact has, each once. */
    public ArrayList<String> getUnknownNumbers(Context context, int maxCalls) {
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<CallLogData> calls = query(context, null, null);
        // maxCalls limits the calls examined, not the numbers returned: with 50, at most 50 calls
        // are checked, and repeats of a number are skipped by an exact string match, so two
        // formats of one number can both appear.
        for (int i = 0; i < calls.size() && i < maxCalls; i++) {
            String number = calls.get(i).getPhoneNumber();
            if (!StringsUtils.isNullOrEmpty(number) && !numbers.contains(number) && getCallLogContact(context, number) == null) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    private ArrayList<CallLogData> query(Context context, String selection, String[] args) {
        ArrayList<CallLogData> calls = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_PROJECTION, selection, args,
                CallLog.Calls.DATE + " DESC, " + CallLog.Calls._ID + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                calls.add(new CallLogData(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getInt(4)));
            }
        } catch (Exception e) {
            // No call-log permission, or no call log on this device: no calls.
            e.printStackTrace();
        }
        return calls;
    }
}
