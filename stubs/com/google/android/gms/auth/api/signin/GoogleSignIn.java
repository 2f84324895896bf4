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

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /**
     * The account picked in the sign-in screen: the one a test signed in, else a failure (no
     * account can be picked here).
     */
    public static com.google.android.gms.tasks.Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable android.content.Intent data) {
        GoogleSignInAccount account = getLastSignedInAccount(null);
        if (account == null) return com.google.android.gms.tasks.Task.forException(new Exception("Google sign-in is not available"));
        return com.google.android.gms.tasks.Task.forResult(account);
    }
}
