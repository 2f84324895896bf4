// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Play services
// sign-in (a service that cannot be had here). The app only names the type (UserManager's
// getGoogleSignInClient), so it has no members yet.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
}
