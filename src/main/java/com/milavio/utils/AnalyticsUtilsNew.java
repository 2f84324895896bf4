/*
 * Sends named analytics events to both Firebase Analytics and Answers. Each public method builds a
 * map of parameters, or passes null, and hands it to logEvent2, which copies supported values into
 * a Bundle and a CustomEvent and logs both. The login and login-reveal methods read the
 * email-register flag from RemoteConfigLogic once and send two events with the same map: a general
 * one and one whose name encodes the flag. No state is kept between calls, so the methods can be
 * called in any order.
 */
package com.milavio.utils;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.logic.RemoteConfigLogic;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract with only static members, so it is used without creating an instance.
 */
abstract public class AnalyticsUtilsNew {

    /**
     * Sends the event to both Firebase Analytics and Answers. Only String, Integer and Boolean
     * (as "true"/"false") values are copied, so null values and other types are dropped. With a null or empty map, the event is
     * sent with no parameters.
     */
    private static void logEvent2(Context context, String eventName, HashMap<String, Object> params) {
        // Null and empty maps both take the else branch, which logs a bare event under the given
        // name.
        if (params != null && !params.isEmpty()) {
            Bundle bundle = new Bundle();
            // Built alongside the Bundle so both services receive the same keys and values for
            // each entry.
            CustomEvent customEvent =new CustomEvent(eventName);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue() instanceof String) {
                    String strValue = (String)entry.getValue();
                    bundle.putString(key, strValue);
                    customEvent.putCustomAttribute(key, strValue);
                } else if (entry.getValue() instanceof Integer) {
                    Integer intValue = (Integer)entry.getValue();
                    bundle.putInt(key, intValue);
                    customEvent.putCustomAttribute(key, intValue);
                } else if (entry.getValue() instanceof Boolean) {
                    String boolValue = String.valueOf(entry.getValue());
                    bundle.putString(key, boolValue);
                    customEvent.putCustomAttribute(key, boolValue);
                }
            }
            // If the map held entries but none was a String, Integer or Boolean, the event is sent
            // to neither service.
            if (!bundle.isEmpty()) {
                FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
                Answers.getInstance().logCustom(customEvent);
            }
        } else {
            // Firebase receives null in place of a Bundle, and Answers a CustomEvent with no
            // attributes.
            FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
            Answers.getInstance().logCustom(new CustomEvent(eventName));
        }
    }

    public static void login(Context context, String loginContext, String loginType, String screenType) {
        // Read once so both events sent below carry the same flag value, even if the remote config
        // changes during the call.
        boolean loginWithEmailVisible = RemoteConfigLogic.getInstance().allowRegisterWithEmail();
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_context", loginContext);
        params.put("login_type", loginType);
        params.put("login_email_register_visible", loginWithEmailVisible);
        params.put("screen_type", screenType);
        // Example: with the flag false and all three strings non-null, this event has four
        // parameters, login_email_register_visible arrives as "false", and the second event is
        // named login_email_not_visible.
        logEvent2(context, "login", params);
        // Sends a second event whose name carries the email-register visibility.
        if (loginWithEmailVisible) {
            // The same map is reused; logEvent2 only reads it, so this event repeats the
            // parameters of the "login" event.
            logEvent2(context, "login_email_visible", params);
        } else {
            logEvent2(context, "login_email_not_visible", params);
        }
    }

    /**
     * Follows the same two-event pattern as login, but without login_type, so at most three
     * parameters are sent.
     */
    public static void loginRevealed(Context context, String loginContext, String screenType) {
        boolean loginWithEmailVisible = RemoteConfigLogic.getInstance().allowRegisterWithEmail();
        HashMap<String, Object> params = new HashMap<>();
        params.put("login_context", loginContext);
        params.put("login_email_register_visible", loginWithEmailVisible);
        params.put("screen_type", screenType);
        logEvent2(context, "login_revealed", params);
        if (loginWithEmailVisible) {
            logEvent2(context, "login_revealed_email_visible", params);
        } else {
            logEvent2(context, "login_revealed_email_not_visible", params);
        }
    }

    public static void registerError(Context context, String errorMessage) {
        HashMap<String, Object> params = new HashMap<>();
        // A null errorMessage leaves the map's only entry unsupported, so the empty-Bundle check
        // in logEvent2 stops the event from being sent at all.
        params.put("error_message_register", errorMessage);
        logEvent2(context, "register_error", params);
    }

    public static void accountScreenRevealedWithOptIn(Context context) {
        // Passing null sends the event with no parameters to both services.
        logEvent2(context, "account_screen_revealed_with_opt_in", null);
    }

    public static void accountScreenOptOutClick(Context context) {
        logEvent2(context, "account_screen_opt_out_click", null);
    }

    public static void accountScreenOptOutCompleted(Context context) {
        logEvent2(context, "account_screen_opt_out_completed", null);
    }

    public static void groupActionClick(Context context, String groupAction, String groupActionContext) {
        HashMap<String, Object> params = new HashMap<>();
        // If both values are null, no event is sent; if only one is null, the event carries just
        // the other.
        params.put("group_action_click", groupAction);
        params.put("group_action_context", groupActionContext);
        logEvent2(context, "group_action_click", params);
    }
}
