/*
 * Opens a text message to a number: either a contact's number given at construction, or, on the
 * call-log details, that fragment's phone number through its onSmsClick.
 */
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

    /**
     * Exactly one of fragment and callLogFragment is set, depending on which constructor was used;
     * onClick checks callLogFragment to choose the path.
     */
    private final CallLogDetailsFragmentOld callLogFragment;

    SmsClickListener(ContactDetailsFragmentOld fragment, String number) {
        this.fragment = fragment;
        this.number = number;
        this.callLogFragment = null;
    }

    /** On the call-log details: a text message to its number. */
    SmsClickListener(CallLogDetailsFragmentOld callLogFragment) {
        this.fragment = null;
        this.number = null;
        this.callLogFragment = callLogFragment;
    }

    @Override
    public void onClick(View v) {
        if (callLogFragment != null) {
            callLogFragment.onSmsClick(callLogFragment.phoneNumber);
            return;
        }
        // The smsto: URI with the encoded number lets a messaging app open a draft; if no app can,
        // the failure is only logged.
        ContactDetailsIntents.start(fragment, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number))));
    }
}
