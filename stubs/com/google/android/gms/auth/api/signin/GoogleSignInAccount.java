// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play services
// sign-in (a service that cannot be had here). Only a test makes one (see GoogleSignIn). Only the
// members the app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import androidx.annotation.Nullable;

public class GoogleSignInAccount {

    private final Uri photoUrl;

    public GoogleSignInAccount(@Nullable Uri photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
