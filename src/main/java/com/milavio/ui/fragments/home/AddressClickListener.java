/*
 * Opens the contact's postal address in a map app through a geo: URI.
 */
package com.milavio.ui.fragments.home;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Shows the postal address on a map.
 */
class AddressClickListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;
    private final String address;

    AddressClickListener(ContactDetailsFragmentOld fragment, String address) {
        this.fragment = fragment;
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        // The geo:0,0?q= form asks the map app to search for the query text; Uri.encode keeps
        // spaces and commas in the address from breaking the URI.
        ContactDetailsIntents.start(fragment, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }
}
