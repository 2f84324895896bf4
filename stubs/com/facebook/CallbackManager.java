// Stand-in for com.facebook.CallbackManager of the Facebook Login SDK (a sign-in service that
// cannot be had here). The app only passes it along (UserManager.loginWithFacebook), so it has no
// members.
package com.facebook;

public interface CallbackManager {
}
