package com.milavio.ui.fragments.home;

import com.milavio.ui.activities.BaseActivity;

import com.milavio.utils.UiUtils;

/**
 * Colours the action bar and the status bar in the contact's colour, for a contact shown without
 * a photo.
 */
class ColorInitTask implements Runnable {

    private final ContactDetailsFragmentOld fragment;

    ColorInitTask(ContactDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getActivity() instanceof BaseActivity) {
            ((BaseActivity) fragment.getActivity()).setActivityColors(fragment.primaryColor, UiUtils.getPrimaryDarkColor(fragment.primaryColor));
        }
    }
}
