// Stand-in for com.facebook.CallbackManager of the Facebook Login SDK (a sign-in service that
// cannot be had here). The app makes one (Factory.create), passes it along
// (UserManager.loginWithFacebook) and hands it its activity results.
package com.facebook;

public interface CallbackManager {

    /** Hands an activity result to the SDK; the stand-in's logins answer without one. */
    boolean onActivityResult(int requestCode, int resultCode, android.content.Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
