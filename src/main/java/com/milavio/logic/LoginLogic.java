/*
 * Talks to the account backend for e-mail sign-in, sign-up and password reset. Each request posts
 * JSON through JsonUploader and blocks on a CountDownLatch until its callback fires or the timeout
 * passes. Success replies that carry a jwt hand the user, the token and the data-exists flag to
 * UserManager. UserManager holds the session that getUser, getToken and isUserLoggedIn read back.
 * Each request method returns null on success, otherwise a SimplerError with the server's code and
 * message or a generic string resource.
 */
package com.milavio.logic;

import android.content.Context;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milavio.R;
import com.milavio.data.SimplerError;
import com.milavio.data.SimplerUser;
import com.milavio.thread.JsonCallback;
import com.milavio.thread.JsonUploader;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UrlUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The e-mail account: sign-in, sign-up and password reset against the backend (through
 * JsonUploader; call them off the main thread, they wait for the reply), and the session that
 * UserManager keeps. Each call returns null on success, else the error to show.
 */
public class LoginLogic {

    /**
     * Upper bound on waiting for a backend reply in post; past it the call reports a connection
     * failure.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private static LoginLogic instance;

    public static synchronized LoginLogic getInstance() {
        if (instance == null) instance = new LoginLogic();
        return instance;
    }

    public void setPrivacyPolicySpan(Context context, TextView textView, String text) {
        StringsUtils.setPrivacyPolicySpan(context, textView, text, true);
    }

    /** The user signed in with a social or e-mail account; null for none or an anonymous session. */
    public SimplerUser getUser() {
        SimplerUser user = UserManager.Companion.getInstance().getUser();
        // A stored user who is neither social nor has an e-mail is an anonymous session and yields
        // null.
        return user != null && (UserManager.Companion.getInstance().isSocialUser() || user.getEmail() != null) ? user : null;
    }

    public String getToken() {
        return UserManager.Companion.getInstance().getToken();
    }

    /** Signed in with a social or e-mail account (an anonymous session does not count). */
    public boolean isUserLoggedIn() {
        return getUser() != null;
    }

    public SimplerError signInUser(Context context, int registrationType, String email, String password, String authCode) {
        JsonObject request = new JsonObject();
        request.addProperty("registration_type", registrationType);
        request.addProperty("email", email);
        request.addProperty("password", password);
        // The auth code is sent only when one is given.
        if (authCode != null) request.addProperty("auth_code", authCode);
        Reply reply = post(context, UrlUtils.getEmailSignInUrl(), request);
        if (reply.error != null) return reply.error;
        // The user object is built from the reply's name and the typed e-mail, then stored by
        // completeLogin.
        return completeLogin(context, reply.json, new SimplerUser(context, string(reply.json, "name"), email, 0, email));
    }

    public SimplerError registerUser(Context context, SimplerUser user, String password) {
        JsonObject request = new JsonObject();
        request.addProperty("name", user.getFullName());
        request.addProperty("email", user.getEmail());
        request.addProperty("password", password);
        Reply reply = post(context, UrlUtils.getEmailSignUpUrl(), request);
        if (reply.error != null) return reply.error;
        return completeLogin(context, reply.json, user);
    }

    public SimplerError forgotPassword(String email) {
        JsonObject request = new JsonObject();
        request.addProperty("email", email);
        // Only the error matters here; any reply body is ignored.
        return post(com.milavio.application.SimplerApplication.getContext(), UrlUtils.getForgotPasswordUrl(), request).error;
    }

    private SimplerError completeLogin(Context context, JsonObject reply, SimplerUser user) {
        String jwt = string(reply, "jwt");
        // A reply with no jwt counts as a failure even though the request succeeded, and nothing
        // is passed to UserManager.
        if (jwt == null || jwt.isEmpty()) {
            return new SimplerError(0, context.getString(R.string.Something_went_wrong));
        }
        user.setImageUrl(string(reply, "image_url"));
        // A missing flag counts as false.
        boolean isDataExist = reply.has("is_data_exist") && reply.get("is_data_exist").getAsBoolean();
        UserManager.Companion.getInstance().onLoginCompleted(user, jwt, isDataExist, context);
        return null;
    }

    private static String string(JsonObject json, String key) {
        // A missing key and a JSON null both give null.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /**
     * Holder that the callback fills and post reads once the latch opens or times out.
     */
    private static class Reply {
        JsonObject json;
        SimplerError error;
    }

    private Reply post(Context context, String url, JsonObject request) {
        final Reply reply = new Reply();
        final CountDownLatch done = new CountDownLatch(1);
        new JsonUploader().uploadJson(JsonUploader.TYPE_POST, url, request.toString(), new JsonCallback.OnJsonCallbackListener() {
            @Override
            public void onSuccess(String json) {
                try {
                    // An empty body becomes an empty object, so completeLogin reports the missing
                    // jwt. A body that is not a JSON object, such as an array, throws and becomes
                    // the generic error.
                    reply.json = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
                } catch (RuntimeException e) {
                    reply.error = new SimplerError(0, context.getString(R.string.Something_went_wrong));
                }
                // The latch is released only after the reply fields are written, so the waiting
                // thread sees them.
                done.countDown();
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                reply.error = new SimplerError(errorCode, errorMessage);
                done.countDown();
            }
        });
        try {
            // await returns false when the timeout expires before either callback has counted
            // down.
            if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                reply.error = new SimplerError(0, context.getString(R.string.Failed_to_connect_to_server));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up the call chain can still see the
            // interruption.
            Thread.currentThread().interrupt();
            reply.error = new SimplerError(0, context.getString(R.string.Failed_to_connect_to_server));
        }
        return reply;
    }
}
