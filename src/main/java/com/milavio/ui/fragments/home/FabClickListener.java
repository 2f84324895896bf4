package com.milavio.ui.fragments.home;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Makes the contact a favourite (STARRED) or not, in the provider; on the call-log details, calls
 * or adds the number.
 */
class FabClickListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;
    private final CallLogDetailsFragmentOld callLogFragment;

    FabClickListener(ContactDetailsFragmentOld fragment) {
        this.fragment = fragment;
        this.callLogFragment = null;
    }

    /** On the call-log details: calls the number of a known contact, else offers to add the number. */
    FabClickListener(CallLogDetailsFragmentOld callLogFragment) {
        this.fragment = null;
        this.callLogFragment = callLogFragment;
    }

    @Override
    public void onClick(View v) {
        if (callLogFragment != null) {
            if (callLogFragment.contactId != -1) callLogFragment.onPhoneNumberClick(callLogFragment.phoneNumber);
            else callLogFragment.onAddNumberToContacts(callLogFragment.phoneNumber);
            return;
        }
        boolean favorite = !fragment.isFavorite;
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
        int updated = fragment.getActivity().getContentResolver().update(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, fragment.getContactId()),
                values, null, null);
        if (updated > 0) {
            fragment.isFavorite = favorite;
            fragment.updateFavoriteIcon();
        }
    }
}
