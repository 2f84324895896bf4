/*
 * Reads device facts: a country code from telephony with a locale fallback, the Android ID, and
 * the Build fields for maker, model and OS release.
 */
package com.milavio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceUtils {

    /** The SIM's country, else the network's, else the locale's (upper case ISO code). */
    public static String getCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = null;
        if (manager != null) {
            code = manager.getSimCountryIso();
            // A null or empty SIM code falls through to the network's, and then to the locale's,
            // which may itself be empty.
            if (code == null || code.isEmpty()) code = manager.getNetworkCountryIso();
        }
        if (code == null || code.isEmpty()) code = Locale.getDefault().getCountry();
        // Locale.US keeps upper-casing independent of the device language, so "us" becomes "US".
        return code.toUpperCase(Locale.US);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceUniqueID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android ID comes back as an empty string, so this method never returns null.
        return id != null ? id : "";
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
