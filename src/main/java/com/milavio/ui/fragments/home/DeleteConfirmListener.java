package com.milavio.ui.fragments.home;

import android.content.DialogInterface;

import android.content.Context;

import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.RateLogic;
import com.milavio.model.helpers.local.ContactListHelper;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.runnables.BackupContactsRunnable;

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
        final Context context = fragment.getActivity().getApplicationContext();
        // The backup and then the delete run in order on the background thread.
        BackThreadLogic.getInstance().execute(new BackupContactsRunnable(BackupLogic.MODE_DELETE, ids));
        BackThreadLogic.getInstance().execute(() -> {
            ContactListHelper.Companion.getInstance(context).deleteContact(contactId);
            new FtsContactsRepository(context).deleteContact(contactId);
        });
        RateLogic.getInstance().increaseUserActions();
        fragment.getActivity().finish();
    }
}
