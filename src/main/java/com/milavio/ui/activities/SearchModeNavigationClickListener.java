package com.milavio.ui.activities;

import android.view.View;

/**
 * The toolbar's up arrow in search mode steps back as Back does.
 */
class SearchModeNavigationClickListener implements View.OnClickListener {

    private final ContactsAppActivity activity;

    SearchModeNavigationClickListener(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
