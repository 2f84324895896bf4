/*
 * Watches posted notifications and cancels missed-call notifications that come from known dialer
 * packages. onNotificationPosted checks two things: the posting package against a fixed set of
 * package names, and the notification's lowercased title against localized missed-call phrases
 * from NotificationsLogic. onCreate loads both, and each check loads its data again if it is still
 * null. Cancellation uses the notification key on Lollipop and later, and the package, tag and id
 * triple on older releases.
 */
package com.milavio.services;

import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.milavio.data.MissedCallLocalization;
import com.milavio.logic.NotificationsLogic;

import java.util.HashSet;
import java.util.Locale;

public class MissedCallNotificationListenerService extends NotificationListenerService {

    private MissedCallLocalization localization;
    private HashSet<String> dialerPackages;

    private void cancelMissedCallNotification(StatusBarNotification sbn) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(sbn.getKey());
        } else {
            cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
    }

    /**
     * A title that merely contains either localized phrase, with other text around it, counts as a
     * match; a notification without a title is never treated as a missed call.
     */
    private boolean isMissedCallNotification(StatusBarNotification sbn) {
        String title = getNotificationTitle(sbn);

        if (title != null) {
            if (localization == null) {
                loadLocalization();
            }

            if (title.contains(localization.missedCall) ||
                    title.contains(localization.missedCalls)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The title is read from the extras bundle under "android.title", which is only done on KitKat
     * and later, so on older releases this always returns null; the result is lowercased using the
     * default locale.
     */
    private String getNotificationTitle(StatusBarNotification sbn) {
        Bundle extras = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            extras = sbn.getNotification().extras;
        }

        if (extras != null && extras.containsKey("android.title")) {
            String title = extras.getString("android.title");
            if (title != null) {
                return title.toLowerCase();
            }
        }

        return null;
    }

    private void loadLocalization() {
        localization = NotificationsLogic.getInstance().getMissedCallLocalization();
    }

    private void initDialerPackages() {
        dialerPackages = new HashSet<>();
        // telecom
        dialerPackages.add("com.android.server.telecom");

        // phone
        dialerPackages.add("com.android.phone");

        // samsung contacts
        dialerPackages.add("com.samsung.android.contacts");

        // samsung dialer
        dialerPackages.add("com.samsung.android.dialer");

        // truecaller
        dialerPackages.add("com.truecaller");
        dialerPackages.add("com.truecaller.phoneapp");

        // android dialer
        dialerPackages.add("com.android.dialer");

        // callapp
        dialerPackages.add("com.callapp.contacts");

        // google dialer
        dialerPackages.add("com.google.android.dialer");

        // contapps
        dialerPackages.add("com.contapps.android");

        // allinone
        dialerPackages.add("com.allinone.callerid");

        // truecaller
        dialerPackages.add("com.truecaller.row");
    }

    // Return whether the user setting (locale) is set to English
    private boolean isEnglishLocale() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        return "en".equals(language);
    }

    /**
     * Membership is an exact package-name match, and a null package name gives false; the set is
     * built here if onCreate has not built it yet.
     */
    private boolean isFromDialer(StatusBarNotification sbn) {
        if (dialerPackages == null) {
            initDialerPackages();
        }

        String packageName = sbn.getPackageName();
        if (packageName != null) {
            return dialerPackages.contains(packageName);
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDialerPackages();
        loadLocalization();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        boolean fromDialer = isFromDialer(sbn);
        boolean isMissedCall = isMissedCallNotification(sbn);

        // Only a missed-call title from a listed dialer package is cancelled; missed-call
        // notifications from any other package stay visible.
        if (fromDialer && isMissedCall) {
            cancelMissedCallNotification(sbn);
        } else if (isMissedCall) {
            isEnglishLocale();
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }
}
