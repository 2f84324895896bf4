/*
 * Turns a dialled search result into a selection. The number is looked up through the contacts
 * provider's PhoneLookup filter, and the first match's ID is set as SelectContactActivity's result
 * before the screen is left through its back handling. The other listener callbacks are accepted
 * and do nothing.
 */
package com.milavio.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.milavio.ui.views.SearchResultsView;

/**
 * Hears SelectContactActivity's search results: a tapped result (the view dials it in dialer
 * mode) returns the contact of the dialled number as the chosen one.
 */
public class SearchResultsClickListener implements SearchResultsView.OnSearchResultsListener {

    private final SelectContactActivity activity;

    public SearchResultsClickListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSearchResultContactDial(String number) {
        // Uri.encode escapes characters such as '+' or '#' so the whole number stays one path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = activity.getContentResolver().query(lookupUri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            // With no match, the result and the screen stay as they are. try-with-resources closes
            // the cursor either way.
            if (cursor != null && cursor.moveToFirst()) {
                Intent intent = new Intent();
                intent.putExtra(SelectContactActivity.SELECTED_CONTACT_ARG, cursor.getLong(0));
                activity.setResult(Activity.RESULT_OK, intent);
                // onBackPressed runs the activity's own back handling with the result already set.
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onSearchResultContactsDeleted(String query) {
    }

    @Override
    public void onSearchResultEmptyListClick() {
    }

    @Override
    public void onRecentSearchClick(String query) {
    }
}
