/*
 * When the results' fade-in animator ends, the results view's alpha is set to exactly 1. Because
 * Animator also calls onAnimationEnd after a cancel, the view ends opaque either way.
 */
package com.milavio.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends SelectContactActivity's fade-in of the search results fully shown.
 */
public class ShowAnimationListener extends AnimatorListenerAdapter {

    private final SelectContactActivity activity;

    public ShowAnimationListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.searchResultsView.setAlpha(1f);
    }
}
