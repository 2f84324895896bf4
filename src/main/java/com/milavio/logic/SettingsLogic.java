/*
 * Reads and writes the user's settings in the preferences through FilesUtils, each under its own
 * string key. Enum settings are stored by constant name and read back with valueOf, falling back
 * to a default on an unknown name. List choices are stored as int indexes into string arrays built
 * from resources in a fixed order, and per-account choices are stored as JSON objects of booleans.
 * getAdvancedItemSubtitle joins these readers and item arrays into the text under each settings
 * row, and showColorsDialog builds its swatches from THEME_COLORS.
 */
package com.milavio.logic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.provider.Settings;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.ui.fragments.settings.SettingsOption;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.ThemeUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The user's settings, kept in the preferences.
 */
public class SettingsLogic {

    /**
     * Preference keys for the theme colour key and the dark-mode enum name; renaming one makes the
     * saved value unreadable, so its getter returns the default.
     */
    private static final String THEME_COLOR = "theme_color";
    private static final String DARK_THEME = "dark_theme";

    /** The theme colours the user can choose, by key. */
    static final Map<String, Integer> THEME_COLORS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, which is the order of the swatches in
        // showColorsDialog; "blue" is the key getThemeColor returns until one is saved and maps to
        // the same colour getPrimaryColor falls back to.
        THEME_COLORS.put("blue", R.color.color_primary);
        THEME_COLORS.put("green", R.color.theme_green);
        THEME_COLORS.put("red", R.color.theme_red);
        THEME_COLORS.put("purple", R.color.theme_purple);
        THEME_COLORS.put("orange", R.color.theme_orange);
    }

    /**
     * Created lazily in the synchronized getInstance; the static getPrimaryColor also goes through
     * it.
     */
    private static SettingsLogic instance;

    public static synchronized SettingsLogic getInstance() {
        if (instance == null) instance = new SettingsLogic();
        return instance;
    }

    /** The colour of the chosen theme. */
    public static int getPrimaryColor() {
        // A saved key missing from THEME_COLORS gives null here; without the fallback, passing the
        // null Integer to getColor would unbox it and throw.
        Integer colorResId = THEME_COLORS.get(getInstance().getThemeColor());
        if (colorResId == null) colorResId = R.color.color_primary;
        // Resolves through the application context, so it can be called where no Activity is at
        // hand.
        return ContextCompat.getColor(SimplerApplication.getContext(), colorResId);
    }

    public String getThemeColor() {
        // Returns the saved key as stored, even one that THEME_COLORS does not contain.
        return FilesUtils.getStringFromPreferences(THEME_COLOR, "blue");
    }

    public void setThemeColor(String key) {
        FilesUtils.saveToPreferences(THEME_COLOR, key);
    }

    /** The name of the chosen ThemeUtils.DarkModeEnum (LIGHT until one is chosen). */
    public String getDarkThemePref() {
        // Stored as the constant's name; getCheckedThemeIndex turns it back into an ordinal.
        return FilesUtils.getStringFromPreferences(DARK_THEME, ThemeUtils.DarkModeEnum.LIGHT.name());
    }

    public void setDarkThemePref(ThemeUtils.DarkModeEnum mode) {
        // mode must not be null, since name() is called on it.
        FilesUtils.saveToPreferences(DARK_THEME, mode.name());
    }

    /** The app's version name, as the vCards' PRODID names it. */
    public String getSimplerVersion(android.content.Context context) {
        return com.milavio.utils.AppUtils.Companion.getVersionName(context);
    }

    // ---- The settings screens' options ----

    public enum ContactColorEnum {MIX, THEME_COLOR, GRAY}

    /** T9 keypad languages; each constant is its English label upper-cased. */
    public enum T9Letters {NONE, ENGLISH, HEBREW, GREEK, POLISH, RUSSIAN, TURKISH}

    /**
     * Receives the dialog because showColorsDialog never closes it after a tap; only the listener
     * or the Cancel button does.
     */
    public interface OnColorDialogChangeListener {
        void onColorDialogAcceptClick(AlertDialog dialog, int color, String key);
    }

    /** The display languages offered, by tag; the first one (empty) follows the device. */
    public static final String[] LOCALIZATIONS = {"", "en", "es"};

    /**
     * Keys of the settings-screen options; the getters below store ints (indexes), booleans,
     * strings and JSON under them, each with its own default.
     */
    private static final String LOCALIZATION = "localization", STARTUP_SCREEN = "startup_screen",
            FAVORITE_CLICK = "favorite_click_action", CONTACT_COLOR = "contact_color", SORT_ORDER = "sort_order",
            DISPLAY_ORDER = "display_order", FREQUENTLY_USED = "show_frequently_used",
            ONLY_WITH_PHONES = "show_only_contacts_with_phones", TONE = "tone_on_keypress",
            VIBRATE = "vibrate_on_keypress", PRIMARY_T9 = "primary_t9_language", SECONDARY_T9 = "secondary_t9_language",
            DEFAULT_ACCOUNT = "default_account", ENABLED_ACCOUNTS = "enabled_accounts",
            BETWEEN_ACCOUNTS = "between_accounts", SIMILAR_NAMES = "similar_names_accuracy",
            NOTIFY_DUPLICATES = "notify_duplicates", UNKNOWN_CALLERS = "show_unknown_callers",
            CALLER_DETAILS = "show_caller_details_when_finish", CALLER_ID_CLIPBOARD = "caller_id_copy_clipboard",
            CONTACTS_TO_DISPLAY = "contacts_to_display";

    /** The chosen language tag, null while the device's language is used. */
    public String getLocalizationPref() {
        // null means never saved and "" means saved as the device language; both come back as
        // null.
        String tag = FilesUtils.getStringFromPreferences(LOCALIZATION, null);
        return tag == null || tag.isEmpty() ? null : tag;
    }

    public void saveLocalization(String tag) {
        // null is kept as "" so that getLocalizationPref can read it back as the device language.
        FilesUtils.saveToPreferences(LOCALIZATION, tag == null ? "" : tag);
    }

    /** The locale the app shows its texts in. */
    public Locale getLocalization() {
        String tag = getLocalizationPref();
        // Locale.getDefault() gives the device's language when no tag is chosen.
        return tag != null ? Locale.forLanguageTag(tag) : Locale.getDefault();
    }

    /** The name a language is offered under, in that language ("" = the device's language). */
    public String getLocalizationName(Context context, String tag) {
        // The empty tag is the first entry of LOCALIZATIONS.
        if (tag == null || tag.isEmpty()) return context.getString(R.string.Device_language);
        Locale locale = Locale.forLanguageTag(tag);
        String name = locale.getDisplayLanguage(locale);
        // Capitalises with the language's own locale, e.g. "es" gives "español", returned as
        // "Español".
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    public String[] getShowStartupScreenItems(Context context) {
        // Index order is what saveStartupScreen stores; the last entry is also what a negative
        // saved value shows as.
        return new String[]{context.getString(R.string.Contacts), context.getString(R.string.Favorites),
                context.getString(R.string.Call_log), context.getString(R.string.Last_used_screen)};
    }

    /** Index into getShowStartupScreenItems; -1 = the screen last used. */
    public int getStartupScreen() {
        // Default 0 is the first item, Contacts.
        return FilesUtils.getIntFromPreferences(STARTUP_SCREEN, 0);
    }

    public void saveStartupScreen(int screen) {
        FilesUtils.saveToPreferences(STARTUP_SCREEN, screen);
    }

    public String[] getFavoriteClickItems(Context context) {
        // Default index 0 is Call.
        return new String[]{context.getString(R.string.Call), context.getString(R.string.Show_contact_details)};
    }

    public int getFavoriteClickAction() {
        return FilesUtils.getIntFromPreferences(FAVORITE_CLICK, 0);
    }

    public void saveFavoriteClickAction(int action) {
        FilesUtils.saveToPreferences(FAVORITE_CLICK, action);
    }

    public String[] getDarkModeList(Context context) {
        // getAdvancedItemSubtitle picks from this array by DarkModeEnum ordinal, so the order must
        // follow that enum's declaration order.
        return new String[]{context.getString(R.string.Light), context.getString(R.string.Dark), context.getString(R.string.Black)};
    }

    public int getCheckedThemeIndex() {
        try {
            // A stored name that is no constant throws IllegalArgumentException and maps to index
            // 0.
            return ThemeUtils.DarkModeEnum.valueOf(getDarkThemePref()).ordinal();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public String[] getContactColorsItems(Context context) {
        // Same order as ContactColorEnum (MIX, THEME_COLOR, GRAY), since the checked index is the
        // enum's ordinal.
        return new String[]{context.getString(R.string.Android_l_palette), context.getString(R.string.Theme_color),
                context.getString(R.string.Gray)};
    }

    public ContactColorEnum getContactColor() {
        try {
            // An unknown stored name falls back to MIX, the same as the default.
            return ContactColorEnum.valueOf(FilesUtils.getStringFromPreferences(CONTACT_COLOR, ContactColorEnum.MIX.name()));
        } catch (IllegalArgumentException e) {
            return ContactColorEnum.MIX;
        }
    }

    public int getCheckedContactColorIndex() {
        return getContactColor().ordinal();
    }

    public void saveToPrefsContactColor(ContactColorEnum value) {
        FilesUtils.saveToPreferences(CONTACT_COLOR, value.name());
    }

    public String[] getSortOrderItems(Context context) {
        // Index 0 (first name) is the default that getSortOrder returns until saved.
        return new String[]{context.getString(R.string.First_name), context.getString(R.string.Last_name)};
    }

    public int getSortOrder() {
        return FilesUtils.getIntFromPreferences(SORT_ORDER, 0);
    }

    public void saveSortOrder(int order) {
        FilesUtils.saveToPreferences(SORT_ORDER, order);
    }

    public String[] getDisplayOrderItems(Context context) {
        // Index 0 (first name first) is the default that getDisplayOrder returns until saved.
        return new String[]{context.getString(R.string.First_name_first), context.getString(R.string.Last_name_first)};
    }

    public int getDisplayOrder() {
        return FilesUtils.getIntFromPreferences(DISPLAY_ORDER, 0);
    }

    public void saveDisplayOrder(int order) {
        FilesUtils.saveToPreferences(DISPLAY_ORDER, order);
    }

    public boolean getShowFrequentlyUsed() {
        // Defaults to true until the user saves a value.
        return FilesUtils.getBooleanFromPreferences(FREQUENTLY_USED, true);
    }

    public void saveShowFrequentlyUsed(boolean value) {
        FilesUtils.saveToPreferences(FREQUENTLY_USED, value);
    }

    public boolean getShowOnlyContactsWithPhones() {
        // Defaults to false, so all contacts are listed until this is switched on.
        return FilesUtils.getBooleanFromPreferences(ONLY_WITH_PHONES, false);
    }

    public void saveShowOnlyContactsWithPhoneNumber(boolean value) {
        FilesUtils.saveToPreferences(ONLY_WITH_PHONES, value);
    }

    public boolean getToneOnKeyPress() {
        // Tone is on by default, while vibration below is off.
        return FilesUtils.getBooleanFromPreferences(TONE, true);
    }

    public void saveToneOnKeypress(boolean value) {
        FilesUtils.saveToPreferences(TONE, value);
    }

    public boolean getVibrateOnKeyPress() {
        return FilesUtils.getBooleanFromPreferences(VIBRATE, false);
    }

    public void saveVibrateOnKeypress(boolean value) {
        FilesUtils.saveToPreferences(VIBRATE, value);
    }

    private static String t9Label(T9Letters letters) {
        String name = letters.name();
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ENGLISH);
    }

    /** Every T9 language but NONE, as labels. */
    public String[] getPrimaryT9LanguagesList() {
        // Skips index 0, which assumes NONE is the first constant: seven constants give six
        // labels, English through Turkish.
        String[] list = new String[T9Letters.values().length - 1];
        for (int i = 1; i < T9Letters.values().length; i++) list[i - 1] = t9Label(T9Letters.values()[i]);
        return list;
    }

    /** NONE and every language but the primary one, as labels. */
    public String[] getSecondaryT9LanguagesList() {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        // Reads the primary language from the preferences for every constant; with ENGLISH primary
        // the list is None, Hebrew, Greek, Polish, Russian, Turkish.
        for (T9Letters letters : T9Letters.values())
            if (!letters.name().equals(getFromPrefsPrimaryT9Language())) list.add(t9Label(letters));
        return list.toArray(new String[0]);
    }

    private static int indexOfLabel(String[] items, String name) {
        // Matches by upper-casing the label to the stored enum name ("Hebrew" to "HEBREW"); when
        // no label matches, e.g. a secondary language that is now the primary one and so left out
        // of the list, index 0 is checked.
        for (int i = 0; i < items.length; i++) if (items[i].toUpperCase(Locale.ENGLISH).equals(name)) return i;
        return 0;
    }

    public int getPrimaryT9CheckedItemIndex(String[] items) {
        return indexOfLabel(items, getFromPrefsPrimaryT9Language());
    }

    public int getSecondaryT9CheckedItemIndex(String[] items) {
        return indexOfLabel(items, getFromPrefsSecondaryT9Language());
    }

    public String getFromPrefsPrimaryT9Language() {
        // English is the primary language and NONE the secondary until chosen.
        return FilesUtils.getStringFromPreferences(PRIMARY_T9, T9Letters.ENGLISH.name());
    }

    public String getFromPrefsSecondaryT9Language() {
        return FilesUtils.getStringFromPreferences(SECONDARY_T9, T9Letters.NONE.name());
    }

    public void saveToPrefsPrimaryT9Language(T9Letters language) {
        FilesUtils.saveToPreferences(PRIMARY_T9, language.name());
    }

    public void saveToPrefsSecondaryT9Language(T9Letters language) {
        FilesUtils.saveToPreferences(SECONDARY_T9, language.name());
    }

    /** The system screen where the app can be given access to the notifications. */
    public void startDeviceNotificationAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses the start.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static HashMap<String, Boolean> loadBooleanMap(String key) {
        // Returns null both when nothing was saved and, through the catch, when the JSON or any
        // value is not a boolean, so bad data reads as never saved.
        String json = FilesUtils.getStringFromPreferences(key, null);
        if (json == null) return null;
        // Entries keep the order in which keys() returns them.
        HashMap<String, Boolean> map = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String accountKey = keys.next();
                map.put(accountKey, object.getBoolean(accountKey));
            }
        } catch (Exception e) {
            return null;
        }
        return map;
    }

    private static void saveBooleanMap(String key, Map<String, Boolean> map) {
        // Serialises as a JSON object of booleans, e.g. {"a":true,"b":false}; a null map is saved
        // as a null string.
        FilesUtils.saveToPreferences(key, map == null ? null : new JSONObject(map).toString());
    }

    /**
     * Every account on the device, with whether duplicates are searched in it (all are, until the
     * user chooses).
     */
    public HashMap<String, Boolean> getEnabledAccounts() {
        // Built from the device's accounts, not the saved keys: with saved {A:false} and accounts
        // A and B the result is {A:false, B:true}, and saved keys of removed accounts are dropped.
        HashMap<String, Boolean> saved = loadBooleanMap(ENABLED_ACCOUNTS);
        HashMap<String, Boolean> accounts = new LinkedHashMap<>();
        for (String key : AccountsLogic.getInstance().getAccountsMap(SimplerApplication.getContext()).keySet()) {
            Boolean enabled = saved != null ? saved.get(key) : null;
            accounts.put(key, enabled == null || enabled);
        }
        return accounts;
    }

    /** Saves the choice; null goes back to all accounts. */
    public void saveEnabledAccounts(HashMap<String, Boolean> accounts) {
        saveBooleanMap(ENABLED_ACCOUNTS, accounts);
    }

    public boolean isAccountSelected(Context context, String key) {
        HashMap<String, Boolean> saved = loadBooleanMap(ENABLED_ACCOUNTS);
        Boolean enabled = saved != null ? saved.get(key) : null;
        // The same rule as getEnabledAccounts: an account absent from the saved map, or no saved
        // map at all, counts as selected.
        return enabled == null || enabled;
    }

    /** The account new contacts go to: the saved one while it exists, else the one with most contacts. */
    public String getDefaultAccountKey(Context context) {
        LinkedHashMap<String, ContactAccount> accounts = AccountsLogic.getInstance().getAccountsMap(context);
        String key = FilesUtils.getStringFromPreferences(DEFAULT_ACCOUNT, null);
        // The saved key counts only while that account still exists; otherwise the choice is
        // recomputed, not saved.
        if (key != null && accounts.containsKey(key)) return key;
        ContactAccount best = null;
        for (ContactAccount account : accounts.values())
            if (best == null || account.getContactsIds().size() > best.getContactsIds().size()) best = account;
        return best != null ? best.getKey() : null;
    }

    public void saveDefaultAccount(String key) {
        FilesUtils.saveToPreferences(DEFAULT_ACCOUNT, key);
    }

    public boolean getBetweenAccounts() {
        return FilesUtils.getBooleanFromPreferences(BETWEEN_ACCOUNTS, true);
    }

    public void saveBetweenAccounts(boolean value) {
        FilesUtils.saveToPreferences(BETWEEN_ACCOUNTS, value);
    }

    /** 0 High, 1 Low, 2 Ignore. */
    public int getSimilarNamesAccuracy() {
        // Stored as an index into the High, Low, Ignore array built in getAdvancedItemSubtitle;
        // default 0 is High.
        return FilesUtils.getIntFromPreferences(SIMILAR_NAMES, 0);
    }

    public void saveSimilarNamesAccuracy(int accuracy) {
        FilesUtils.saveToPreferences(SIMILAR_NAMES, accuracy);
    }

    public boolean getNotifyDuplicates() {
        return FilesUtils.getBooleanFromPreferences(NOTIFY_DUPLICATES, true);
    }

    public void saveNotifyDuplicates(boolean value) {
        FilesUtils.saveToPreferences(NOTIFY_DUPLICATES, value);
    }

    public boolean getShowUnknownCallers() {
        return FilesUtils.getBooleanFromPreferences(UNKNOWN_CALLERS, true);
    }

    public void saveShowUnknownCallers(boolean value) {
        FilesUtils.saveToPreferences(UNKNOWN_CALLERS, value);
    }

    public boolean getShowCallerDetailsWhenFinish() {
        return FilesUtils.getBooleanFromPreferences(CALLER_DETAILS, true);
    }

    public void saveShowCallerDetailsWhenFinish(boolean value) {
        FilesUtils.saveToPreferences(CALLER_DETAILS, value);
    }

    public boolean getCallerIdCopyClipboard() {
        return FilesUtils.getBooleanFromPreferences(CALLER_ID_CLIPBOARD, false);
    }

    public void saveCallerIdCopyClipboard(boolean value) {
        FilesUtils.saveToPreferences(CALLER_ID_CLIPBOARD, value);
    }

    /** The keys of the accounts whose contacts are shown; null = all of them. */
    public Set<String> getContactsToDisplay() {
        HashMap<String, Boolean> saved = loadBooleanMap(CONTACTS_TO_DISPLAY);
        // Never saved means every account is shown.
        if (saved == null) return null;
        Set<String> keys = new HashSet<>();
        // Only accounts saved as true are kept, so a map of all false gives an empty set and hides
        // every contact that has a known account.
        for (Map.Entry<String, Boolean> entry : saved.entrySet()) if (entry.getValue()) keys.add(entry.getKey());
        return keys;
    }

    public void saveContactsToDisplay(Map<String, Boolean> accounts) {
        saveBooleanMap(CONTACTS_TO_DISPLAY, accounts);
    }

    /** Whether a contact held in these accounts is shown (a contact in no known account is). */
    public boolean isContactDisplayed(Set<String> accountKeys) {
        return isContactDisplayed(getContactsToDisplay(), accountKeys);
    }

    /** The same, for the accounts chosen (as getContactsToDisplay gives them). */
    public static boolean isContactDisplayed(Set<String> shown, Set<String> accountKeys) {
        // A null set shows everything and a contact with no account keys is always shown;
        // otherwise one match suffices, e.g. shown {A} with keys {B, A} is true and with keys {B}
        // false.
        if (shown == null || accountKeys == null || accountKeys.isEmpty()) return true;
        for (String key : accountKeys) if (shown.contains(key)) return true;
        return false;
    }

    private static String itemAt(String[] items, int index) {
        // An index outside the array gives null, so a row with a bad stored index shows no
        // subtitle instead of throwing.
        return index >= 0 && index < items.length ? items[index] : null;
    }

    /** The value a settings row shows under its title; null for rows that show none. */
    public String getAdvancedItemSubtitle(Context context, SettingsOption option) {
        switch (option) {
            case LOCALIZATION:
                return getLocalizationName(context, getLocalizationPref());
            case STARTUP_SCREEN: {
                String[] items = getShowStartupScreenItems(context);
                // A negative value, e.g. -1, shows items[3], the last used screen; other values go
                // through itemAt.
                return getStartupScreen() < 0 ? items[items.length - 1] : itemAt(items, getStartupScreen());
            }
            case FAVORITE_CLICK:
                return itemAt(getFavoriteClickItems(context), getFavoriteClickAction());
            case DARK_MODE:
                return itemAt(getDarkModeList(context), getCheckedThemeIndex());
            case CONTACT_COLOR:
                return itemAt(getContactColorsItems(context), getCheckedContactColorIndex());
            case SORT_ORDER:
                return itemAt(getSortOrderItems(context), getSortOrder());
            case DISPLAY_ORDER:
                return itemAt(getDisplayOrderItems(context), getDisplayOrder());
            case PRIMARY_T9_LETTERS:
                // t9Label turns the stored name into its label, e.g. ENGLISH into "English".
                return t9Label(T9Letters.valueOf(getFromPrefsPrimaryT9Language()));
            case SECONDARY_T9_LETTERS:
                return t9Label(T9Letters.valueOf(getFromPrefsSecondaryT9Language()));
            case SIMILAR_NAMES_ACCURACY:
                return itemAt(new String[]{context.getString(R.string.High), context.getString(R.string.Low),
                        context.getString(R.string.Ignore)}, getSimilarNamesAccuracy());
            case DEFAULT_ACCOUNT: {
                String key = getDefaultAccountKey(context);
                // The key may name no account that getAccountByKey finds, in which case no
                // subtitle is shown.
                ContactAccount account = key == null ? null : AccountsLogic.getInstance().getAccountByKey(context, key);
                return account != null ? account.getName() : null;
            }
            case CONTACTS_TO_DISPLAY:
                // Any saved map, even one with every account true, is shown as customised.
                return getContactsToDisplay() == null ? context.getString(R.string.All_contacts) : context.getString(R.string.Customized);
            default:
                return null;
        }
    }

    /** A grid of the theme colours; the listener hears the one tapped (the current one is marked). */
    public void showColorsDialog(Context context, final OnColorDialogChangeListener listener) {
        GridLayout grid = new GridLayout(context);
        // One column per colour puts every swatch in a single row.
        grid.setColumnCount(THEME_COLORS.size());
        // Converts 48 dp to pixels, e.g. density 2.0 gives 96 px per swatch side.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.Theme_color).setView(grid)
                .setNegativeButton(R.string.Cancel, null).create();
        for (final Map.Entry<String, Integer> entry : THEME_COLORS.entrySet()) {
            // Resolved once per swatch and captured, with the key, for that swatch's click.
            final int color = ContextCompat.getColor(context, entry.getValue());
            ImageView swatch = new ImageView(context);
            // The saved theme key gets the selected drawable, which marks the current colour.
            swatch.setImageResource(entry.getKey().equals(getThemeColor()) ? R.drawable.color_swatch_selected : R.drawable.color_swatch);
            // SRC_IN paints the drawable's opaque shape in the theme colour.
            swatch.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            swatch.setContentDescription(entry.getKey());
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays open after a tap unless the listener dismisses it.
                    listener.onColorDialogAcceptClick(dialog, color, entry.getKey());
                }
            });
            // Each swatch gets a fixed square size of size by size pixels.
            grid.addView(swatch, new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(size, size)));
        }
        dialog.show();
    }
}
