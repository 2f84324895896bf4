// Stand-in for com.facebook.login.LoginManager of the Facebook Login SDK (a sign-in service that
// cannot be had here). A login never succeeds on its own: it ends with an error unless a test's
// own call to setNextLoginForTest chose its outcome (a token, or null for a cancel). The outcome is
// delivered on the main thread to the callback registered for the CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class LoginManager {
    private static LoginManager instance;
    private static boolean outcomeSet;
    private static AccessToken nextToken;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new IdentityHashMap<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /** For tests only: the next login gives this token (null: the user cancels). */
    public static synchronized void setNextLoginForTest(AccessToken token) {
        outcomeSet = true;
        nextToken = token;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final boolean set;
        final AccessToken token;
        synchronized (LoginManager.class) {
            set = outcomeSet;
            token = nextToken;
            outcomeSet = false;
            nextToken = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (FacebookCallback<LoginResult> callback : callbacks.values()) {
                if (!set) callback.onError(new FacebookException("Facebook login is not available"));
                else if (token == null) callback.onCancel();
                else {
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        com.facebook.Profile.setCurrentProfileForTest(null);
        AccessToken.setCurrentAccessToken(null);
    }
}
