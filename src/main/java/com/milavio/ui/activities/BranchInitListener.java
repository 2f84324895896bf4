/*
 * Receives the result of starting a Branch session. When the referring parameters carry both a
 * group name and a group id, it asks the home activity to show its follow-group dialog.
 */
package com.milavio.ui.activities;

import com.milavio.utils.Logger;

import org.json.JSONObject;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

/**
 * Reads the deep link the home was opened with: a shared group link offers to follow that group.
 */
class BranchInitListener implements Branch.BranchReferralInitListener {

    private final ContactsAppActivity activity;

    BranchInitListener(ContactsAppActivity activity, Branch branch) {
        this.activity = activity;
    }

    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {
        // An error or absent parameters only log a warning. No dialog is shown.
        if (error != null || referringParams == null) {
            Logger.w("BranchInitListener", "No deep link: " + error);
            return;
        }
        // The null fallback turns a missing key into null, so the dialog needs both keys present.
        String groupName = referringParams.optString("group_name", null);
        String groupId = referringParams.optString("group_id", null);
        if (groupName != null && groupId != null) {
            activity.showFollowGroupDialog(groupName, groupId);
        }
    }
}
