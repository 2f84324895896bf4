/*
 * Starts a call to one of the contact's numbers from the details screen, logging an analytics
 * event and counting a user action for RateLogic.
 */
package com.milavio.ui.fragments.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.milavio.logic.RateLogic;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.PermissionUtils;

/**
 * Calls the tapped number (with the phone permission; without it, opens the dialer with it).
 */
class PhoneClickListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;
    private final String number;

    PhoneClickListener(ContactDetailsFragmentOld fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        // Logged before the permission check, so taps that only open the dialer are counted too.
        AnalyticsUtils.dialingEvent(fragment.getActivity(), "contact_details");
        // ACTION_CALL places the call at once and needs the phone permission; ACTION_DIAL only
        // fills in the dialer, so it works without the permission.
        String action = PermissionUtils.hasPhonePermissions(fragment.getActivity()) ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        ContactDetailsIntents.start(fragment, new Intent(action, Uri.parse("tel:" + Uri.encode(number))));
        // Counted even when no app took the intent, because start only logs that case.
        RateLogic.getInstance().increaseUserActions();
    }
}
