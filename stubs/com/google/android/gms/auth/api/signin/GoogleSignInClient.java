// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Play services
// sign-in (a service that cannot be had here). Only the members the app calls (through
// UserManager's getGoogleSignInClient): the sign-in intent and sign-out.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final android.content.Context context;

    GoogleSignInClient(android.content.Context context) {
        this.context = context;
    }

    /** The intent of the account picker; its result is read by GoogleSignIn.getSignedInAccountFromIntent. */
    public android.content.Intent getSignInIntent() {
        return new android.content.Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
    }

    /** Signs the account out: GoogleSignIn no longer has a signed-in account. */
    public com.google.android.gms.tasks.Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccountForTest(null);
        return com.google.android.gms.tasks.Task.forResult(null);
    }
}
