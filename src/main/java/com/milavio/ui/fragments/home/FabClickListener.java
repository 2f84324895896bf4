package com.milavio.ui.fragments.home;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Makes the contact a favourite (STARRED) or not, in the provider.
 */
class FabClickListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;

    FabClickListener(ContactDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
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
