package com.milavio.ui.activities;

import android.app.Activity;

import com.milavio.interfaces.OnMainActivityInteractionListener;

/**
 * A change in the settings screen (language, theme, what to display) is applied by drawing the
 * home again.
 */
class SettingsChangedRunnable implements Runnable {

    private final Activity activity;
    private final OnMainActivityInteractionListener listener;

    SettingsChangedRunnable(Activity activity, OnMainActivityInteractionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.refreshNavDrawerItems();
        activity.recreate();
    }
}
