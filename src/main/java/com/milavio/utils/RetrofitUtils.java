/*
 * Turns a failed Retrofit reply into a message for the user, trying the backend's error body
 * first.
 */
package com.milavio.utils;

import com.google.gson.Gson;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerError;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class RetrofitUtils {

    /** The message of a failed reply: the backend's error JSON, else the HTTP reason phrase. */
    public static String handleErrorResponse(Response<?> response) {
        // Without a reply there is nothing to read, so the app's generic localized message is
        // used.
        if (response == null) {
            return SimplerApplication.getContext().getString(R.string.Something_went_wrong);
        }
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // Reading the error body consumes it. A parse or read error is logged and falls
                // through to the reason phrase, as does an empty body, for which Gson returns
                // null.
                SimplerError error = new Gson().fromJson(errorBody.string(), SimplerError.class);
                if (error != null) return error.getUserMessage(SimplerApplication.getContext());
            } catch (Exception e) {
                Logger.e("RetrofitUtils", e);
            }
        }
        String reason = response.message();
        // With no reason phrase, a 500 reply gives "HTTP 500".
        if (reason == null || reason.isEmpty()) reason = "HTTP " + response.code();
        return reason;
    }
}
