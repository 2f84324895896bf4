/*
 * Sends each app event as a named Firebase Analytics event. The public methods pick the event
 * name, pack their arguments into a Bundle through params, and pass it to one logEvent. Methods
 * given a Context use it; the others use the application context, so they can be called without
 * one. Every parameter value is sent as a string.
 */
package com.milavio.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.application.SimplerApplication;

/**
 * The app's analytics events, sent to Firebase Analytics.
 */
public class AnalyticsUtils {

    /**
     * This is the only call into Firebase; params may be null for events that carry no parameters.
     */
    private static void logEvent(Context context, String eventName, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }

    /**
     * Used by events whose callers hold no Context: it falls back to the application context and
     * sends no parameters.
     */
    private static void logEvent(String eventName) {
        logEvent(SimplerApplication.getContext(), eventName, null);
    }

    public static void onboardingStarted(Context context) {
        logEvent(context, "onboarding_started", null);
    }

    public static void openGooglePlayFromDialerApp() {
        logEvent("open_google_play_from_dialer_app");
    }

    public static void openDownloadSimplerBackupScreen() {
        logEvent("open_download_simpler_backup_screen");
    }

    public static void openDownloadSimplerContactsScreen() {
        logEvent("open_download_simpler_contacts_screen");
    }

    /** A call started from the app, with where it was started (e.g. "t9_search_result"). */
    public static void dialingEvent(Context context, String source) {
        // Built by hand rather than through params, with the same result: one string parameter.
        Bundle params = new Bundle();
        params.putString("source", source);
        logEvent(context, "dialing", params);
    }

    /**
     * Takes alternating keys and values. For example, params("result_code", 3, "message", null)
     * gives result_code="3" and message="null", because each value goes through String.valueOf.
     */
    private static Bundle params(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        // The test i + 1 < length stops before a key that has no value, so an odd count drops the
        // last key. Every key must be a String, or the cast throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            bundle.putString((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        return bundle;
    }

    public static void loginError(Context context, int resultCode, String message, int registrationType, String transactionId) {
        // Both ints are sent as their decimal text, so registrationType 2 becomes "2"; a null
        // message or transactionId is sent as "null".
        logEvent(context, "login_error", params("result_code", resultCode, "message", message,
                "registration_type", registrationType, "transaction_id", transactionId));
    }

    public static void deviceWithoutAccounts(Context context) {
        logEvent(context, "device_without_accounts", null);
    }

    public static void anonymousLoginCompleted(Context context) {
        logEvent(context, "anonymous_login_completed", null);
    }

    public static void anonymousLoginFailed(Context context, int resultCode, String message) {
        logEvent(context, "anonymous_login_failed", params("result_code", resultCode, "message", message));
    }

    public static void increaseScoreFailed(Context context, int resultCode, int httpCode, String message) {
        logEvent(context, "increase_score_failed", params("result_code", resultCode, "http_code", httpCode, "message", message));
    }

    public static void sendInitialPhotosResultsAnalytics(int percentage) {
        // The percentage is not range-checked; whatever int is passed is sent as its decimal text.
        logEvent(SimplerApplication.getContext(), "initial_photos_results", params("percentage", percentage));
    }

    public static void errorUploadBackupFail(Context context, String stage, String message, boolean optOutOrLushaOn, boolean retry, String transactionId) {
        // The two booleans arrive as "true" or "false".
        logEvent(context, "upload_backup_failed", params("stage", stage, "message", message,
                "opt_out_or_lusha_on", optOutOrLushaOn, "retry", retry, "transaction_id", transactionId));
    }

    public static void themeColorChanged(Context context, String color) {
        logEvent(context, "theme_color_changed", params("color", color));
    }

    /** A choice in the rate dialog: "happy", "sad", "normal" or "never_show_again". */
    public static void faceDialogClick(Context context, String face) {
        logEvent(context, "face_dialog_click", params("face", face));
    }

    // Upgrade screens (Go Pro, auto-backup subscription) and screen sessions.
    public static void goProScreenAppearance(String action) {
        logEvent(SimplerApplication.getContext(), "go_pro_screen_appearance", params("action", action));
    }

    public static void goProScreenUserAction(String action, int userAction) {
        logEvent(SimplerApplication.getContext(), "go_pro_screen_user_action", params("action", action, "user_action", userAction));
    }

    public static void goProScreenProductPurchased(String action) {
        logEvent(SimplerApplication.getContext(), "go_pro_screen_product_purchased", params("action", action));
    }

    public static void goProScreenError(int errorCode, String message) {
        logEvent(SimplerApplication.getContext(), "go_pro_screen_error", params("error_code", errorCode, "message", message));
    }

    public static void onPurchaseFailure(String product, String message) {
        logEvent(SimplerApplication.getContext(), "purchase_failure", params("product", product, "message", message));
    }

    public static void autoBackupPurchaseAppears(String cameFrom, String source) {
        logEvent(SimplerApplication.getContext(), "auto_backup_purchase_appears", params("came_from", cameFrom, "source", source));
    }

    public static void autoBackupPurchaseUserBuy(String cameFrom, String source) {
        logEvent(SimplerApplication.getContext(), "auto_backup_purchase_user_buy", params("came_from", cameFrom, "source", source));
    }

    /** A caught exception, reported as a non-fatal error. */
    public static void logCrashlyticsException(Exception exception) {
        // The exception is sent as its toString text, its class name plus its message, under a
        // non_fatal_exception event, with no stack trace.
        logEvent(SimplerApplication.getContext(), "non_fatal_exception", params("exception", String.valueOf(exception)));
    }

    public static void googleAnalyticsEnterScreen(String screenName, Context context) {
        logEvent(context, "screen_view", params("screen_name", screenName));
    }

    public static void startSession(Context context) {
        logEvent(context, "session_start", null);
    }

    public static void stopSession(Context context) {
        logEvent(context, "session_stop", null);
    }

    // ---- call log, caller ID, notifications ----

    /** Where a call was started from. */
    public enum AnalyticsDialType { CALL_LOG_DETAILS }

    public static void dial(AnalyticsDialType type) {
        // The enum's name, lower-cased, becomes the type, so CALL_LOG_DETAILS is sent as
        // "call_log_details".
        logEvent(SimplerApplication.getContext(), "dial", params("type", type.name().toLowerCase()));
    }

    public static void callerIdLoginToRevealNotifPosted(Context context) {
        logEvent(context, "caller_id_login_to_reveal_notif_posted", null);
    }

    public static void contactDetailsScreenFieldClick(String field) {
        logEvent(SimplerApplication.getContext(), "contact_details_screen_field_click", params("field", field));
    }

    public static void callerIdExampleUserAction(boolean loggedIn, String action) {
        // loggedIn is sent as "true" or "false" beside the action.
        logEvent(SimplerApplication.getContext(), "caller_id_example_user_action", params("logged_in", loggedIn, "action", action));
    }

    public static void contactsToDisplay(String hiddenContacts, String percentage) {
        // Both values arrive as strings already, so the caller decides their format; they pass
        // through String.valueOf unchanged, and a null becomes "null".
        logEvent(SimplerApplication.getContext(), "contacts_to_display", params("hidden_contacts", hiddenContacts, "percentage", percentage));
    }
}
