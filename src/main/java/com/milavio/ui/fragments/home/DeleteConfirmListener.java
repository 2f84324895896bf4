package com.milavio.ui.fragments.home;

import android.content.DialogInterface;

import com.milavio.logic.BackupLogic;
import com.milavio.logic.RateLogic;
import com.milavio.model.helpers.local.ContactListHelper;
import com.milavio.model.local.repositories.FtsContactsRepository;

import java.util.ArrayList;

/**
 * Backs up the shown contact, then deletes it from the provider and the search index once the user confirms, and
 * closes the screen.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private final ContactDetailsFragmentOld fragment;

    DeleteConfirmListener(ContactDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            return;
        }
        long contactId = fragment.getContactId();
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(contactId);
        BackupLogic.getInstance().backThreadBackupContacts(fragment.getActivity(), BackupLogic.MODE_DELETE, ids);
        ContactListHelper.Companion.getInstance(fragment.getActivity()).deleteContact(contactId);
        new FtsContactsRepository(fragment.getActivity()).deleteContact(contactId);
        RateLogic.getInstance().increaseUserActions();
        fragment.getActivity().finish();
    }
}
