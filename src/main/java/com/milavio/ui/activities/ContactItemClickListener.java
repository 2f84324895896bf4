/*
 * Starts ContactDetailsActivity for the tapped row, passing the contact URI as data and the raw id
 * as an extra.
 */
package com.milavio.ui.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the details of the clicked contact of SelectContactActivity's list.
 */
public class ContactItemClickListener implements AdapterView.OnItemClickListener {

    private final SelectContactActivity activity;

    public ContactItemClickListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, ContactDetailsActivity.class);
        // With a CursorAdapter, the item id is the cursor's _id column. It is appended as the
        // URI's last path segment, so id 42 ends the URI with /42.
        intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        intent.putExtra("arg_contact_id", id);
        activity.startActivity(intent);
    }
}
