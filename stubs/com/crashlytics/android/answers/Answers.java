// Stand-in for com.crashlytics.android.answers.Answers (Crashlytics Answers, not served by Maven
// Central; no analytics service here): it records the events it is given and sends nothing.
// Only the members the app calls, and a reader of the record for tests.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Answers {

    private static final Answers instance = new Answers();

    private final List<CustomEvent> loggedEvents = new ArrayList<>();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "logCustom " + event);
        synchronized (loggedEvents) {
            loggedEvents.add(event);
        }
    }

    /** For tests: the events logged so far, oldest first. */
    public List<CustomEvent> getLoggedEventsForTest() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }
}
