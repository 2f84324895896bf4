package com.milavio.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.application.SimplerApplication;

/**
 * The app's analytics events, sent to Firebase Analytics.
 */
public class AnalyticsUtils {

    private static void logEvent(Context context, String eventName, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }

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
        Bundle params = new Bundle();
        params.putString("source", source);
        logEvent(context, "dialing", params);
    }

    private static Bundle params(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            bundle.putString((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        return bundle;
    }

    public static void loginError(Context context, int resultCode, String message, int registrationType, String transactionId) {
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

    public static void themeColorChanged(Context context, String color) {
        logEvent(context, "theme_color_changed", params("color", color));
    }

    /** A choice in the rate dialog: "happy", "sad", "normal" or "never_show_again". */
    public static void faceDialogClick(Context context, String face) {
        logEvent(context, "face_dialog_click", params("face", face));
    }
}
