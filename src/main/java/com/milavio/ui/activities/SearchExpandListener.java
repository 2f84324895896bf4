/*
 * Ties the search menu item's expand and collapse to SelectContactActivity, showing the results
 * view on expand and hiding it on collapse.
 */
package com.milavio.ui.activities;

import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

/**
 * Shows SelectContactActivity's search results while its search is open.
 */
public class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {

    private final SelectContactActivity activity;

    public SearchExpandListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        activity.showSearchResults();
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        activity.hideSearchResults();
        // Returning true lets the collapse go ahead.
        return true;
    }
}
