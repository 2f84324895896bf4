// Stand-in for com.crashlytics.android.answers.CustomEvent (Crashlytics Answers, not served by Maven
// Central): an event name with its attributes. Only the members the app calls.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    private final String eventName;
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return this;
    }

    /** The name and attributes, e.g. {@code login {type=1}}. */
    @Override
    public String toString() {
        return eventName + " " + customAttributes;
    }
}
