package com.milavio.ui.fragments.home;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a text message to the number.
 */
class SmsClickListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;
    private final String number;

    SmsClickListener(ContactDetailsFragmentOld fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        ContactDetailsIntents.start(fragment, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
    }
}
