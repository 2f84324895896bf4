/*
 * Passes each tap to the call-log details fragment's onWhatsAppClick, along with the key fixed at
 * construction; the listener holds no other logic.
 */
package com.milavio.ui.fragments.home;

import android.view.View;

/**
 * Opens the WhatsApp chat of the call-log details' number.
 */
class WhatsAppClickListener implements View.OnClickListener {

    private final CallLogDetailsFragmentOld fragment;
    private final String whatsAppKey;

    WhatsAppClickListener(CallLogDetailsFragmentOld fragment, String whatsAppKey) {
        this.fragment = fragment;
        this.whatsAppKey = whatsAppKey;
    }

    @Override
    public void onClick(View v) {
        fragment.onWhatsAppClick(whatsAppKey);
    }
}
