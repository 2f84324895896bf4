package com.milavio.interfaces;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The settings screen, which the settings fragments ask to show another settings page.
 */
public interface OnSettingsInteractionListener {

    /** Shows a new instance of the fragment with these arguments, titled (when not null) with the title. */
    void onReplaceFragment(Class<? extends Fragment> fragmentClass, String title, Bundle args);
}
