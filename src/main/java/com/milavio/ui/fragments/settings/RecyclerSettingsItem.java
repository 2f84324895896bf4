/*
 * An option row of the settings lists, identified by a SettingsOption constant. It maps that
 * constant to its title string and reports row type 2 to whatever renders RecyclerItem lists.
 */
package com.milavio.ui.fragments.settings;

import com.milavio.R;

/**
 * One option row of the settings lists.
 */
public class RecyclerSettingsItem implements RecyclerItem {

    /**
     * The option this row stands for; it is also the only input getTitleResId uses.
     */
    public final SettingsOption settingsType;

    public RecyclerSettingsItem(SettingsOption settingsType) {
        this.settingsType = settingsType;
    }

    /**
     * The cases follow the order the options are grouped in: appearance, caller ID, contacts,
     * keypad, notifications access, then accounts and duplicates.
     */
    public int getTitleResId() {
        switch (settingsType) {
            case LOCALIZATION: return R.string.Display_language;
            case STARTUP_SCREEN: return R.string.Startup_screen;
            case FAVORITE_CLICK: return R.string.Speed_dial_click_action;
            case CONTACTS_TO_DISPLAY: return R.string.Contacts_to_display;
            case THEME_COLOR: return R.string.Theme_color;
            case DARK_MODE: return R.string.Dark_mode;
            case CONTACT_COLOR: return R.string.Contact_color;
            case SHOW_UNKNOWN_CALLERS: return R.string.Identify_unknown_callers;
            case SHOW_CALLER_DETAILS_WHEN_FINISH: return R.string.Show_caller_details_after_a_call;
            case CALLER_ID_COPY_CLIPBOARD: return R.string.Copy_caller_number_to_clipboard;
            case SORT_ORDER: return R.string.Sort_Order;
            case DISPLAY_ORDER: return R.string.Display_Order;
            case FREQUENTLY_USED: return R.string.Show_frequently_used;
            case SHOW_ONLY_WITH_PHONES: return R.string.Show_only_contacts_with_phones;
            case TONE_ON_KEYPRESS: return R.string.Tone_on_keypress;
            case VIBRATE_ON_KEYPRESS: return R.string.Vibrate_on_keypress;
            case PRIMARY_T9_LETTERS: return R.string.T9_language;
            case SECONDARY_T9_LETTERS: return R.string.Additional_t9_language;
            case NOTIFICATIONS_ACCESS: return R.string.Notifications_access;
            case DEFAULT_ACCOUNT: return R.string.Default_account;
            case SEARCH_IN_ACCOUNTS: return R.string.Search_in_accounts;
            case BETWEEN_ACCOUNTS: return R.string.Search_between_accounts;
            case SIMILAR_NAMES_ACCURACY: return R.string.Similar_names_accuracy;
            case RESET_IGNORED_DUPLICATES: return R.string.Reset_ignored_duplicates;
            case NOTIFY_DUPLICATES: return R.string.Notify_on_new_duplicates;
            // An option without a case here yields 0 instead of a string id, so adding a
            // SettingsOption constant requires adding its title here too.
            default: return 0;
        }
    }

    @Override
    public int getType() {
        // 2 marks an option row, matching the codes listed on RecyclerItem.
        return 2;
    }
}
