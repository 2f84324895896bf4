package com.milavio.ui.fragments.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.milavio.R;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.LoginActivity;

/**
 * Offers to follow a group shared through a link. Following needs a signed-in user: without one
 * the login screen opens first, and the home follows the group when it returns while this dialog
 * is still shown.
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_follow_group, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.Follow_group_s, requireArguments().getString(ARG_GROUP_NAME)));
        view.findViewById(R.id.follow_button).setOnClickListener(v -> onFollowClick());
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        return view;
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
