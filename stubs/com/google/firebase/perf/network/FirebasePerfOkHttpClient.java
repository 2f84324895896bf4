// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (Firebase Performance, not
// served by Maven Central; no monitoring service here): it records each request it is given and
// passes the call through to OkHttp unchanged. Only the members the app calls, and a reader of the
// record for tests.
package com.google.firebase.perf.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public final class FirebasePerfOkHttpClient {

    private static final List<Request> recordedRequests = new ArrayList<>();

    private FirebasePerfOkHttpClient() {
    }

    public static void enqueue(Call call, Callback callback) {
        Request request = call.request();
        Log.d("FirebasePerf", "enqueue " + request.method() + " " + request.url());
        synchronized (recordedRequests) {
            recordedRequests.add(request);
        }
        call.enqueue(callback);
    }

    /** For tests: the requests enqueued so far, oldest first. */
    public static List<Request> getRecordedRequestsForTest() {
        synchronized (recordedRequests) {
            return new ArrayList<>(recordedRequests);
        }
    }
}
