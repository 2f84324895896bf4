package com.milavio.ui.fragments.home;

import com.milavio.ui.activities.BaseActivity;

/**
 * Colours the action bar and the status bar in the number's colour, for call-log details shown
 * without a photo.
 */
class InitViewsRunnable implements Runnable {

    private final CallLogDetailsFragmentOld fragment;

    InitViewsRunnable(CallLogDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getActivity() instanceof BaseActivity) {
            ((BaseActivity) fragment.getActivity()).setActivityColors(fragment.primaryColor, fragment.secondaryColor);
        }
    }
}
