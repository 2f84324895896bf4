/*
 * On a long press, clears the primary flags on all of the contact's phone rows. Unless this number
 * was already the default, it then marks the rows with this number as primary and super-primary.
 * Restarting the phones loader makes the fragment query the numbers and show them again.
 */
package com.milavio.ui.fragments.home;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Makes the long-pressed number the contact's default number (IS_SUPER_PRIMARY), or, when it is
 * already the default, leaves the contact without one; then shows the numbers again.
 */
class PhoneLongClickListener implements View.OnLongClickListener {

    private final ContactDetailsFragmentOld fragment;
    /**
     * The IS_SUPER_PRIMARY value this number had when the view was bound; 1 means it was the
     * default.
     */
    private final int superPrimary;
    private final String number;

    PhoneLongClickListener(ContactDetailsFragmentOld fragment, int superPrimary, String number) {
        this.fragment = fragment;
        this.superPrimary = superPrimary;
        this.number = number;
    }

    @Override
    public boolean onLongClick(View v) {
        String contactId = String.valueOf(fragment.getContactId());
        String phoneOfContact = ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
        String[] args = {contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        ContentValues clear = new ContentValues();
        clear.put(ContactsContract.Data.IS_PRIMARY, 0);
        clear.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
        // Clearing every phone row of the contact first keeps an old default from staying set
        // beside the new one.
        fragment.getActivity().getContentResolver().update(ContactsContract.Data.CONTENT_URI, clear, phoneOfContact, args);
        // Example: a long press on the current default (1) only clears the flags, so the contact
        // ends up with no default; any other value sets this number as the default.
        if (superPrimary != 1) {
            ContentValues primary = new ContentValues();
            primary.put(ContactsContract.Data.IS_PRIMARY, 1);
            primary.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            // Matches on the number's text, so every phone row of the contact with exactly the
            // same string is marked.
            fragment.getActivity().getContentResolver().update(ContactsContract.Data.CONTENT_URI, primary,
                    phoneOfContact + " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number});
        }
        // Both updates finish on this thread before the reload, so the restarted loader reads the
        // new flags.
        fragment.getLoaderManager().restartLoader(ContactDetailsFragmentOld.ContactPhonesQuery.QUERY_ID, null, fragment);
        return true;
    }
}
