// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance, not
// served by Maven Central; no monitoring service here): it records each connection it is given and
// returns that same connection. Only the members the app calls, and a reader of the record for
// tests.
package com.google.firebase.perf.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebasePerfUrlConnection {

    private static final List<Object> recordedConnections = new ArrayList<>();

    private FirebasePerfUrlConnection() {
    }

    /** Returns {@code connection} itself (an URLConnection). */
    public static Object instrument(Object connection) {
        Log.d("FirebasePerf", "instrument " + connection);
        synchronized (recordedConnections) {
            recordedConnections.add(connection);
        }
        return connection;
    }

    /** For tests: the connections instrumented so far, oldest first. */
    public static List<Object> getRecordedConnectionsForTest() {
        synchronized (recordedConnections) {
            return new ArrayList<>(recordedConnections);
        }
    }
}
