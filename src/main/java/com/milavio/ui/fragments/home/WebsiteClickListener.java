/*
 * Opens a contact's web address with ACTION_VIEW, starting the intent through
 * ContactDetailsIntents with the owning fragment rather than calling startActivity directly.
 */
package com.milavio.ui.fragments.home;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the website (as http when it names no scheme).
 */
class WebsiteClickListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;
    private final String webAddress;

    WebsiteClickListener(ContactDetailsFragmentOld fragment, String webAddress) {
        this.fragment = fragment;
        this.webAddress = webAddress;
    }

    @Override
    public void onClick(View v) {
        ContactDetailsIntents.start(fragment, new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress.contains("://") ? webAddress : "http://" + webAddress)));
    }
}
