package com.milavio.ui.fragments.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.milavio.utils.Logger;

/**
 * Starts the apps the details screen hands a contact's data to (dialer, messages, mail, browser,
 * maps); nothing happens when no app takes it.
 */
final class ContactDetailsIntents {

    private ContactDetailsIntents() {
    }

    static void start(ContactDetailsFragmentOld fragment, Intent intent) {
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e("AppLog", e);
        }
    }
}
