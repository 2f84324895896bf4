/*
 * Looks up a group by title on a background thread. Then, on the main thread, it shows
 * FollowGroupDialogFragment only if no group of that title exists and the activity is not
 * finishing. Any dialog already held in the activity's followGroupDialog is dismissed first, and
 * the field is replaced by the new one.
 */
package com.milavio.ui.activities;

import android.os.AsyncTask;

import com.milavio.logic.GroupsLogic;
import com.milavio.ui.fragments.groups.FollowGroupDialogFragment;

/**
 * Offers to follow a group shared through a link, unless this address book already has a group of
 * that name.
 */
class ShowFollowGroupDialogTask extends AsyncTask<Void, Void, Boolean> {

    private final ContactsAppActivity activity;
    private final String groupName;
    private final String groupId;

    ShowFollowGroupDialogTask(ContactsAppActivity activity, String groupName, String groupId) {
        this.activity = activity;
        this.groupName = groupName;
        this.groupId = groupId;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return GroupsLogic.getInstance().findGroupByTitle(groupName) != null;
    }

    @Override
    protected void onPostExecute(Boolean alreadyFollowed) {
        // Checked on the main thread after the lookup, since the activity may have started
        // finishing while the lookup ran.
        if (alreadyFollowed || activity.isFinishing()) return;
        activity.dismissFollowGroupDialog();
        activity.followGroupDialog = FollowGroupDialogFragment.newInstance(groupName, groupId);
        activity.followGroupDialog.show(activity.getSupportFragmentManager(), FollowGroupDialogFragment.class.getSimpleName());
    }
}
