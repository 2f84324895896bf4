/*
 * Handles a tap on the drawer's pro button by asking the owning ContactsAppActivity to close its
 * side menu and then start the upgrade flow.
 */
package com.milavio.ui.activities;

import android.view.View;

/**
 * The drawer's pro button opens the upgrade screen.
 */
class ProButtonClickListener implements View.OnClickListener {

    private final ContactsAppActivity activity;

    ProButtonClickListener(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.closeSideMenu();
        // The literal tells openUpgradeActivity which button sent the request, and no second value
        // is passed.
        activity.openUpgradeActivity("side_menu_pro_button", null);
    }
}
