package com.milavio.ui.fragments.home;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Places the call button on the lower edge of the photo header, once its size is known.
 */
class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    private final CallLogDetailsFragmentOld fragment;

    PreDrawListener(CallLogDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreDraw() {
        fragment.fab.getViewTreeObserver().removeOnPreDrawListener(this);
        ViewGroup.LayoutParams params = fragment.fab.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = fragment.halfPhotoHeight * 2 - fragment.fab.getHeight() / 2;
            fragment.fab.setLayoutParams(params);
        }
        return true;
    }
}
