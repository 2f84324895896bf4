package com.milavio.ui.fragments.groups;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.milavio.R;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.LoginActivity;

/**
 * Offers to follow a group shared through a link. Following needs a signed-in user: without one
 * the login screen opens first, and the home follows the group when it returns.
 */
public class FollowGroupDialogFragment extends DialogFragment {

    private static final String ARG_GROUP_NAME = "arg_group_name";
    private static final String ARG_GROUP_ID = "arg_group_id";

    public static FollowGroupDialogFragment newInstance(String groupName, String groupId) {
        FollowGroupDialogFragment fragment = new FollowGroupDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_NAME, groupName);
        args.putString(ARG_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String groupName = requireArguments().getString(ARG_GROUP_NAME);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.Follow_group_s, groupName))
                .setPositiveButton(R.string.Follow, null)
                .setNegativeButton(R.string.Cancel, (d, which) -> dismiss())
                .create();
        // The dialog stays open while the login screen runs, so the click is handled here.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onFollowClick()));
        return dialog;
    }

    private void onFollowClick() {
        if (LoginLogic.getInstance().getUser() == null) {
            requireActivity().startActivityForResult(new Intent(requireContext(), LoginActivity.class)
                    .putExtra("launched_from_app_flow", true), ContactsAppActivity.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            executeFollowGroupTask();
        }
    }

    /** Adds the group to the address book and closes the dialog. */
    public void executeFollowGroupTask() {
        String groupName = requireArguments().getString(ARG_GROUP_NAME);
        if (GroupsLogic.getInstance().findGroupByTitle(groupName) == null) {
            GroupsLogic.getInstance().createGroup(groupName);
        }
        dismiss();
    }
}
