package com.milavio.ui.fragments.home;

import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.milavio.utils.UiUtils;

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
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(fragment.primaryColor));
            }
        }
        activity.getWindow().setStatusBarColor(fragment.secondaryColor);
    }
}
