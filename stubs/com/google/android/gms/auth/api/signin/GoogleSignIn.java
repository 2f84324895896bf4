// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn of Google Play services sign-in
// (a service that cannot be had here). No Google account is signed in: getLastSignedInAccount is
// null until a test's own call to setLastSignedInAccountForTest sets one.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import androidx.annotation.Nullable;

public final class GoogleSignIn {

    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    @Nullable
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    /** For tests only: the account that counts as signed in (null: none). */
    public static synchronized void setLastSignedInAccountForTest(@Nullable GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }
}
