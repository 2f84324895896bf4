/*
 * Reacts only to the drawer finishing its opening, by asking ContactsAppActivity to rebuild its
 * drawer items. The slide, close and state-change callbacks are empty because DrawerListener
 * requires all four.
 */
package com.milavio.ui.activities;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Brings the drawer's rows (the duplicates counter) up to date each time it opens.
 */
class SideMenuDrawerListener implements DrawerLayout.DrawerListener {

    private final ContactsAppActivity activity;

    SideMenuDrawerListener(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // Fires once the drawer is fully open, not while it slides, so the refresh runs once per
        // opening.
        activity.refreshNavDrawerItems();
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
