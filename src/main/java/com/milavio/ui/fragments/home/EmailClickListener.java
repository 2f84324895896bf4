/*
 * Starts a mail app addressed to one e-mail address, using ACTION_SENDTO with a mailto: URI.
 */
package com.milavio.ui.fragments.home;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a new e-mail to the address.
 */
class EmailClickListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;
    private final String emailAddress;

    EmailClickListener(ContactDetailsFragmentOld fragment, String emailAddress) {
        this.fragment = fragment;
        this.emailAddress = emailAddress;
    }

    @Override
    public void onClick(View v) {
        // ACTION_SENDTO with a mailto: URI lets only apps that handle mailto links answer; if no
        // app can, ContactDetailsIntents just logs it.
        ContactDetailsIntents.start(fragment, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress)));
    }
}
