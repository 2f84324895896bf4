// Stand-in for com.facebook.Profile of the Facebook Login SDK (a sign-in service that cannot be had
// here). Nobody is signed in to Facebook: getCurrentProfile() is null until a test's own call to
// setCurrentProfileForTest sets a profile. Only the members the app calls, and that setter.
package com.facebook;

import android.net.Uri;

import androidx.annotation.Nullable;

public final class Profile {

    private static Profile currentProfile;

    private final Uri pictureUri;
    private String name;

    /** A profile with the picture a test chose (may be null). */
    public Profile(@Nullable Uri pictureUri) {
        this.pictureUri = pictureUri;
    }

    /** A profile with the name and picture a test chose. */
    public Profile(@Nullable Uri pictureUri, @Nullable String name) {
        this(pictureUri);
        this.name = name;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    /** For tests only: the profile that counts as signed in (null: none). */
    public static synchronized void setCurrentProfileForTest(@Nullable Profile profile) {
        currentProfile = profile;
    }

    /** The picture given to the constructor whatever the size asked; null when it had none. */
    @Nullable
    public Uri getProfilePictureUri(int width, int height) {
        return pictureUri;
    }
}
