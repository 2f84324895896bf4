package com.milavio.ui.fragments.home;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Moves the photo header at half the scroll speed (parallax) and the favourite button with the
 * content.
 */
class ScrollSyncListener implements ViewTreeObserver.OnScrollChangedListener {

    private final ContactDetailsFragmentOld fragment;
    private final ScrollView scrollView;

    ScrollSyncListener(ContactDetailsFragmentOld fragment, ScrollView scrollView) {
        this.fragment = fragment;
        this.scrollView = scrollView;
    }

    @Override
    public void onScrollChanged() {
        int scrollY = scrollView.getScrollY();
        fragment.contactPhotoView.setTranslationY(scrollY / 2f);
        fragment.personImageView.setTranslationY(scrollY / 2f);
        fragment.favoriteFab.setTranslationY(-scrollY);
    }
}
