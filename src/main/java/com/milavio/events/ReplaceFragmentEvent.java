package com.milavio.events;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Asks the activity showing the screen to put a new fragment of this class, with these arguments, in its place. */
public class ReplaceFragmentEvent {

    public final Class<? extends Fragment> fragmentClass;
    public final Bundle arguments;

    public ReplaceFragmentEvent(Class<? extends Fragment> fragmentClass, Bundle arguments) {
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
    }
}
