/*
 * Runs once, just before the next draw when the favourite button's height is known, and sets the
 * button's top margin so its centre sits on the photo header's bottom edge.
 */
package com.milavio.ui.fragments.home;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Places the favourite button on the lower edge of the photo header, once its size is known.
 */
class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    private final ContactDetailsFragmentOld fragment;

    FabPreDrawListener(ContactDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so it runs only once; returning true lets this draw go ahead.
        fragment.favoriteFab.getViewTreeObserver().removeOnPreDrawListener(this);
        int photoHeight = fragment.photoHalfHeight * 2;
        ViewGroup.LayoutParams params = fragment.favoriteFab.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = photoHeight - fragment.favoriteFab.getHeight() / 2;
            fragment.favoriteFab.setLayoutParams(params);
        }
        return true;
    }
}
