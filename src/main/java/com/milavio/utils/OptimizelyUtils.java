/*
 * Supplies fixed settings for upgrade and share screens: each static method returns a constant or
 * its own argument, so every call gives the same answer and no state is kept.
 */
package com.milavio.utils;

import android.graphics.Color;

public abstract class OptimizelyUtils {

    /**
     * Passes its argument through unchanged, so true in gives true out.
     */
    public static boolean showShareGroupViewAnimation(boolean defaultValue) {
        return defaultValue;
    }

    /**
     * Ignores its argument and yields false for both true and false input.
     */
    public static boolean showShareGroupViewButton(boolean defaultValue) {
        return false;
    }

    public static int getUpgradeScreenType() {
        return 1;
    }

    /**
     * Returns null, as do the other text getters below, so callers must handle a null string.
     */
    public static String getUpgradeTextDefault() {
        return null;
    }

    public static String getUpgradeTextThemes() {
        return null;
    }

    public static String getUpgradeTextExportBackupEmail() {
        return null;
    }

    public static String getUpgradeTextExportBackupDropbox() {
        return null;
    }

    public static String getUpgradeTextGroupText() {
        return null;
    }

    public static String getUpgradeTextGroupEmail() {
        return null;
    }

    public static String getUpgradeTextGroupAttachment() {
        return null;
    }

    public static String getUpgradeTextDeleteLimit() {
        return null;
    }

    public static String getUpgradeTextMergeLimit() {
        return null;
    }

    /**
     * Yields opaque white as a packed colour int.
     */
    public static int getUpgradeLimitationTextColor() {
        return Color.WHITE;
    }

    public static int getUpgradeButtonColor() {
        return Color.WHITE;
    }

    public static boolean upgradeScreenShowPrice() {
        return true;
    }

}
