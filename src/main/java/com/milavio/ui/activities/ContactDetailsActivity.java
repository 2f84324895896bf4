/*
 * Hosts the contact details fragment under a toolbar with an up arrow. The toolbar is titled with
 * the display name looked up from the contact URI in the intent's data. The lookup is a
 * single-column query, and any failure or empty result leaves the title null.
 */
package com.milavio.ui.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.milavio.R;
import com.milavio.ui.fragments.home.ContactDetailsFragmentOld;

/**
 * A contact's details. Started with the contact's URI as data (plus "launched_from_simpler" and
 * "arg_contact_id"), or with a Contact in "arg_contact_object"; "launched_from_merged_contact_details"
 * makes it read-only. The fragment reads these from this activity's intent.
 */
public class ContactDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setTitle(getContactName(getIntent().getData()));
        }
        // The fragment is added only on a fresh start, since after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ContactDetailsFragmentOld())
                    .commit();
        }
    }

    /**
     * Returns the first row's display name. It returns null for a null URI, a null or empty
     * cursor, or any exception from the query. Try-with-resources closes the cursor on every path.
     */
    private String getContactName(Uri contactUri) {
        if (contactUri == null) return null;
        try (Cursor cursor = getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity rather than navigating to a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
