/*
 * Adapts OkHttp's asynchronous callback to a listener with onSuccess(json) and onFailure(code,
 * message). Transport errors, null bodies and non-2xx statuses all end in onFailure: the first two
 * use code 0, and non-2xx statuses use the HTTP status. Transport and status errors are logged
 * with the request's url, method, headers and body. With a null listener, logging still happens
 * but nothing is notified.
 */
package com.milavio.thread;

import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerError;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * okhttp callback common handling
 */
public class JsonCallback implements Callback {

    /**
     * Both methods are called on the thread that delivers OkHttp's callback, which is not
     * necessarily the main thread.
     */
    public interface OnJsonCallbackListener {
        void onSuccess   (String json);
        void onFailure   (int errorCode, String errorMessage);
    }

    private OnJsonCallbackListener listener;

    public JsonCallback(OnJsonCallbackListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException t) {
        // A transport failure has no HTTP status, so code 0 is reported with a localized
        // connection message, and the exception text goes only to the log.
        logErrorDetails(call.request(), t.getMessage());
        if (listener != null) {
            String message = SimplerApplication.getContext()
                    .getString(R.string.Failed_to_connect_to_server);
            listener.onFailure(0, message);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        // string() reads the whole body and closes it, so json is the only copy; the body cannot
        // be read a second time.
        String json = body != null ? body.string() : null;
        if (json == null) {
            Logger.e("Response json is null");
            if (listener != null) {
                listener.onFailure(0, null);
            }
            return;
        }

        int responseCode = response.code();
        Logger.d(response.toString());

        // Only 2xx counts as success: 204 goes to onSuccess, possibly with an empty string, while
        // 304 or 404 take the error branch with that status as the code.
        if (isSuccessCode(responseCode)) {
            Logger.json(json);
            if (listener != null) {
                listener.onSuccess(json);
            }
        } else {

            logErrorDetails(response.request(), json);

            if (listener != null) {
                try {
                    SimplerError error = new GsonBuilder()
                            .create().fromJson(json, SimplerError.class);

                    // A body that cannot be parsed as SimplerError (or is empty, so error is null)
                    // is logged and reported with the generic message.
                    listener.onFailure(responseCode, error.getUserMessage(SimplerApplication.getContext()));
                } catch (Exception exc) {
                    exc.printStackTrace();
                    listener.onFailure(responseCode, SimplerApplication.getContext().getString(R.string.Something_went_wrong));
                }
            }
        }
    }

    private boolean isSuccessCode(int code) {
        return code >= 200 && code < 300;
    }

    /**
     * Builds one log entry of labelled sections separated by blank lines; the error json section
     * is always appended, and a null value prints as "null".
     */
    private void logErrorDetails(Request request, String errorJson) {
        StringBuilder builder = new StringBuilder();

        // url
        builder.append("url:\n");
        builder.append(request.url().toString());
        builder.append("\n\n");

        // method
        builder.append("method:\n");
        builder.append(request.method());
        builder.append("\n\n");

        // headers
        Map<String, List<String>> headers = request.headers().toMultimap();
        if (!headers.isEmpty()) {
            builder.append("headers:\n");
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // keep credentials out of the log
            String headerValue = "authorization".equalsIgnoreCase(entry.getKey())
                    ? "[redacted]" : entry.getValue().toString();
            String value = String.format("[%s] %s", entry.getKey(), headerValue);
            builder.append(value);
            builder.append("\n\n");
        }

        // body
        try {
            // newBuilder().build() keeps the same body object, and writing it into an okio Buffer
            // and reading it as UTF-8 gives back the text that was sent.
            Request copy = request.newBuilder().build();
            Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            String body = buffer.readUtf8();

            builder.append("body:\n");
            builder.append(body);
            builder.append("\n\n");
        } catch (Exception exc) {
            // request has no readable body
        }

        // json
        builder.append("error json:\n");
        builder.append(errorJson);
        builder.append("\n\n");

        Logger.e(builder.toString());
    }
}
