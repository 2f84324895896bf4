/*
 * Sends a JSON string asynchronously with POST, PUT or PATCH and reports the outcome through
 * JsonCallback. uploadJson builds the request and adds the client key and bearer Authorization
 * headers only when UserManager has a token. It then enqueues the request on a new OkHttpClient
 * through FirebasePerfOkHttpClient, which times the call.
 */
package com.milavio.thread;

import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.milavio.logic.UserManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class JsonUploader {

    public static final int TYPE_POST       = 0;
    public static final int TYPE_PUT        = 1;
    public static final int TYPE_PATCH      = 2;

    /**
     * Any type other than the three constants, such as 3, yields null, and uploadJson then returns
     * without ever calling the listener.
     */
    @Nullable
    private Request buildRequest(
            int                     requestType,
            String                  url,
            String                  json) {

        Request.Builder builder = new Request.Builder()
                .header("Accept", "application/json")
                .url(url);

        // The JSON string is encoded with the charset named in this media type, UTF-8.
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(jsonType, json);

        switch (requestType) {
            case TYPE_POST:
                return builder.post(body).build();
            case TYPE_PUT:
                return builder.put(body).build();
            case TYPE_PATCH:
                return builder.patch(body).build();
        }

        return null;
    }

    public void uploadJson(
            int                     requestType,
            String                  url,
            String                  json,
            JsonCallback.OnJsonCallbackListener
                    listener) {

        Request request = buildRequest(requestType, url, json);
        if (request == null) {
            return;
        }

        String token = UserManager.Companion.getInstance().getToken();
        if (token != null) {
            // newBuilder makes a changed copy that replaces the header-less request; without a
            // token the request goes out with only the Accept header.
            request = request.newBuilder()
                    .addHeader("ClientAppKey", "YOUR_CLIENT_APP_KEY")
                    .addHeader("Authorization", "bearer " + token).build();
        }

        OkHttpClient client = new OkHttpClient();
        JsonCallback callback = new JsonCallback(listener);
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
    }
}
