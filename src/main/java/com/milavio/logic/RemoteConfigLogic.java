package com.milavio.logic;

import com.milavio.utils.FilesUtils;

/**
 * The flags that a remote configuration could change; here they keep their local defaults.
 */
public class RemoteConfigLogic {

    private static RemoteConfigLogic instance;

    public static synchronized RemoteConfigLogic getInstance() {
        if (instance == null) instance = new RemoteConfigLogic();
        return instance;
    }

    /** Whether the privacy dialog must be confirmed before a social login. */
    public boolean forcePrivacyConfirmation() {
        return true;
    }

    /** Whether the login forms show the share-data checkbox. */
    public boolean showLoginOptInCheckbox() {
        return true;
    }

    /** Whether changing the theme colour needs a social login (the stored config value, off by default). */
    public boolean forceLoginForChangeTheme() {
        return FilesUtils.getBooleanFromPreferences(FORCE_LOGIN_FOR_CHANGE_THEME, false);
    }

    public static final String FORCE_LOGIN_FOR_CHANGE_THEME = "force_login_for_change_theme";

    /** Whether the login screen offers e-mail sign-in and sign-up. */
    public boolean allowRegisterWithEmail() {
        return true;
    }
}
