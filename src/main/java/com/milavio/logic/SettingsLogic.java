package com.milavio.logic;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.ThemeUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's settings, kept in the preferences.
 */
public class SettingsLogic {

    private static final String THEME_COLOR = "theme_color";
    private static final String DARK_THEME = "dark_theme";

    /** The theme colours the user can choose, by key. */
    static final Map<String, Integer> THEME_COLORS = new LinkedHashMap<>();

    static {
        THEME_COLORS.put("blue", R.color.color_primary);
        THEME_COLORS.put("green", R.color.theme_green);
        THEME_COLORS.put("red", R.color.theme_red);
        THEME_COLORS.put("purple", R.color.theme_purple);
        THEME_COLORS.put("orange", R.color.theme_orange);
    }

    private static SettingsLogic instance;

    public static synchronized SettingsLogic getInstance() {
        if (instance == null) instance = new SettingsLogic();
        return instance;
    }

    /** The colour of the chosen theme. */
    public static int getPrimaryColor() {
        Integer colorResId = THEME_COLORS.get(getInstance().getThemeColor());
        if (colorResId == null) colorResId = R.color.color_primary;
        return ContextCompat.getColor(SimplerApplication.getContext(), colorResId);
    }

    public String getThemeColor() {
        return FilesUtils.getStringFromPreferences(THEME_COLOR, "blue");
    }

    public void setThemeColor(String key) {
        FilesUtils.saveToPreferences(THEME_COLOR, key);
    }

    /** The name of the chosen ThemeUtils.DarkModeEnum (LIGHT until one is chosen). */
    public String getDarkThemePref() {
        return FilesUtils.getStringFromPreferences(DARK_THEME, ThemeUtils.DarkModeEnum.LIGHT.name());
    }

    public void setDarkThemePref(ThemeUtils.DarkModeEnum mode) {
        FilesUtils.saveToPreferences(DARK_THEME, mode.name());
    }

    /** The app's version name, as the vCards' PRODID names it. */
    public String getSimplerVersion(android.content.Context context) {
        return com.milavio.utils.AppUtils.Companion.getVersionName(context);
    }

    // The display language: the chosen language tag (LocalizationFragment), or the device's.
    public String getLocalizationPref() {
        return FilesUtils.getStringFromPreferences("localization", null);
    }

    public java.util.Locale getLocalization() {
        String tag = getLocalizationPref();
        return tag == null ? java.util.Locale.getDefault() : java.util.Locale.forLanguageTag(tag);
    }

    // Duplicates search options.
    /** 0 high (the default), 1 low, 2 ignore similar names. */
    public int getSimilarNamesAccuracy() {
        return FilesUtils.getIntFromPreferences("similar_names_accuracy", 0);
    }

    public void saveSimilarNamesAccuracy(int accuracy) {
        FilesUtils.saveToPreferences("similar_names_accuracy", accuracy);
    }

    /** Whether duplicates are searched between accounts too (the default) or within each account. */
    public boolean getBetweenAccounts() {
        return FilesUtils.getBooleanFromPreferences("between_accounts", true);
    }

    public void saveBetweenAccounts(boolean betweenAccounts) {
        FilesUtils.saveToPreferences("between_accounts", betweenAccounts);
    }

    /** Whether the account (AccountsLogic key) is searched for duplicates; every account is until unselected. */
    public boolean isAccountSelected(android.content.Context context, String accountKey) {
        return FilesUtils.getBooleanFromPreferences("account_selected_" + accountKey, true);
    }
}
