package com.milavio.ui.fragments.home;

import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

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
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(fragment.primaryColor));
            }
        }
        activity.getWindow().setStatusBarColor(UiUtils.getPrimaryDarkColor(fragment.primaryColor));
    }
}
