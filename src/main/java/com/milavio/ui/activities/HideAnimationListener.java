package com.milavio.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Takes SelectContactActivity's search results away once they have faded out, leaving them empty
 * for the next search.
 */
public class HideAnimationListener extends AnimatorListenerAdapter {

    private final SelectContactActivity activity;

    public HideAnimationListener(SelectContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.searchResultsView.setVisibility(View.GONE);
        activity.searchResultsView.clear();
    }
}
