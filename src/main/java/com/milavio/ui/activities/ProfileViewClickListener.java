package com.milavio.ui.activities;

import android.view.View;

/**
 * The drawer's profile header: sign-in for a guest, the profile for a signed-in user.
 */
class ProfileViewClickListener implements View.OnClickListener {

    private final ContactsAppActivity activity;

    ProfileViewClickListener(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.closeSideMenu();
        activity.openLoginOrProfile();
    }
}
