package com.milavio.ui.fragments.home;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.milavio.ui.activities.SelectContactActivity;
import com.milavio.utils.Logger;

/**
 * The add-number choices of the call-log details: a new contact with the number (the contacts
 * editor), or an existing contact chosen in SelectContactActivity, to which the number is added.
 */
class AddNumberDialogListener implements DialogInterface.OnClickListener {

    /** The request code of the contacts editor; its return refreshes the details. */
    static final int NEW_CONTACT_REQ_CODE = 648;

    private final CallLogDetailsFragmentOld fragment;
    private final String number;

    AddNumberDialogListener(CallLogDetailsFragmentOld fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (which == 0) {
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                fragment.startActivityForResult(intent, NEW_CONTACT_REQ_CODE);
            } else {
                Intent intent = new Intent(fragment.getActivity(), SelectContactActivity.class);
                fragment.startActivityForResult(intent, SelectContactActivity.SELECT_CONTACT_REQ_CODE);
            }
        } catch (ActivityNotFoundException e) {
            Logger.e("AddNumberDialogListener", e);
        }
    }

    /** Adds the number as a mobile number to the contact (to its first raw contact); false when it has none. */
    static boolean addNumberToContact(Context context, long contactId, String number) {
        long rawContactId = -1;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, ContactsContract.RawContacts._ID)) {
            if (cursor != null && cursor.moveToFirst()) rawContactId = cursor.getLong(0);
        }
        if (rawContactId == -1) return false;
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        return context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values) != null;
    }
}
