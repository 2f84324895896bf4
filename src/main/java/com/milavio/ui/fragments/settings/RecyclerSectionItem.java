/*
 * A settings row that opens one of six sections. Its int sectionType selects both the title string
 * and the icon drawable, through matching switches.
 */
package com.milavio.ui.fragments.settings;

import com.milavio.R;

import java.io.Serializable;

/**
 * A row that opens a section of the settings (SettingsSectionFragment): 0 appearance, 1 caller
 * ID, 2 contacts, 3 keypad, 4 accounts and duplicates, 5 notifications.
 */
public class RecyclerSectionItem implements RecyclerItem, Serializable {

    /**
     * The expected range is 0 to 5, as in the class comment. It is Serializable, so the item can
     * be stored in a Bundle.
     */
    public final int sectionType;

    public RecyclerSectionItem(int sectionType) {
        this.sectionType = sectionType;
    }

    /**
     * Any sectionType outside 0 to 5 falls to the default and yields 0, which is not a usable
     * resource id; getIconResId behaves the same way.
     */
    public int getTitleResId() {
        switch (sectionType) {
            case 0: return R.string.Appearance;
            case 1: return R.string.Caller_ID;
            case 2: return R.string.Contacts;
            case 3: return R.string.Keypad;
            case 4: return R.string.Accounts_and_duplicates;
            case 5: return R.string.Notifications;
            default: return 0;
        }
    }

    public int getIconResId() {
        switch (sectionType) {
            case 0: return R.drawable.ic_settings_appearance;
            case 1: return R.drawable.ic_settings_caller_id;
            case 2: return R.drawable.ic_settings_contacts;
            case 3: return R.drawable.ic_settings_keypad;
            case 4: return R.drawable.ic_settings_accounts;
            case 5: return R.drawable.ic_settings_notifications;
            default: return 0;
        }
    }

    @Override
    public int getType() {
        // 1 is the section code in the RecyclerItem convention (0 headline, 1 section, 2 option).
        return 1;
    }
}
