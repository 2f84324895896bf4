// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play services
// sign-in (a service that cannot be had here). Only a test makes one (see GoogleSignIn). Only the
// members the app calls.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import androidx.annotation.Nullable;

public class GoogleSignInAccount {

    private final Uri photoUrl;
    private String id;
    private String idToken;
    private String serverAuthCode;
    private String email;
    private String displayName;

    public GoogleSignInAccount(@Nullable Uri photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public GoogleSignInAccount(String id, String idToken, String serverAuthCode, String email, String displayName, @Nullable Uri photoUrl) {
        this(photoUrl);
        this.id = id;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
