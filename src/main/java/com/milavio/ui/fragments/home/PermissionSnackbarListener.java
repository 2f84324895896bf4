package com.milavio.ui.fragments.home;

import android.view.View;

import com.milavio.utils.PermissionUtils;

/**
 * The snackbar's Allow: asks for the permission the backup before a delete needs.
 */
class PermissionSnackbarListener implements View.OnClickListener {

    private final ContactDetailsFragmentOld fragment;

    PermissionSnackbarListener(ContactDetailsFragmentOld fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.requestPermissions(PermissionUtils.getBackupMergePermission(fragment.getActivity()), 204);
    }
}
