/*
 * On a background thread, downloads the user's image through DownloadLogic when an image URL is
 * set. It then sets the should_update_user_photo preference to false, whether or not a download
 * took place.
 */
package com.milavio.ui.activities;

import android.os.AsyncTask;

import com.milavio.data.SimplerUser;
import com.milavio.logic.DownloadLogic;
import com.milavio.utils.FilesUtils;

/**
 * Downloads the signed-in user's profile picture again, once.
 */
class UpdateUserPhotoTask extends AsyncTask<Void, Void, Void> {

    private final SimplerUser user;

    UpdateUserPhotoTask(ContactsAppActivity activity, SimplerUser user) {
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (user.getImageUrl() != null) {
            DownloadLogic.getInstance().downloadUserProfileImage(user, user.getImageUrl());
        }
        FilesUtils.saveToPreferences("should_update_user_photo", false);
        return null;
    }
}
