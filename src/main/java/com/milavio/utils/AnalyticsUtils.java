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
}
