package com.milavio.ui.fragments.home;

import android.view.View;

import com.milavio.ui.views.ContactDetailsSingleDataView;

/**
 * The number row of the call-log details: a tap calls the number, a long press copies it.
 */
class ContactDataClickListener implements View.OnClickListener, View.OnLongClickListener {

    private final CallLogDetailsFragmentOld fragment;

    ContactDataClickListener(CallLogDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onPhoneNumberClick(fragment.phoneNumber);
    }

    @Override
    public boolean onLongClick(View v) {
        fragment.onPhoneNumberLongClick(fragment.phoneNumber, (ContactDetailsSingleDataView) v);
        return true;
    }
}
