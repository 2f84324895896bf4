package com.milavio.ui.fragments.home;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Moves the photo header at half the scroll speed (parallax) and the call button with the
 * content.
 */
class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

    private final CallLogDetailsFragmentOld fragment;
    private final ScrollView scrollView;

    ScrollChangedListener(CallLogDetailsFragmentOld fragment, ScrollView scrollView) {
        this.fragment = fragment;
        this.scrollView = scrollView;
    }

    @Override
    public void onScrollChanged() {
        int scrollY = scrollView.getScrollY();
        fragment.contactPhotoImageView.setTranslationY(scrollY / 2f);
        fragment.personImageView.setTranslationY(scrollY / 2f);
        fragment.fab.setTranslationY(-scrollY);
    }
}
