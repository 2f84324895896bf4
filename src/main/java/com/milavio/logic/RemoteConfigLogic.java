package com.milavio.logic;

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

    /** Whether changing the theme colour needs a social login. */
    public boolean forceLoginForChangeTheme() {
        return false;
    }

    /** Whether the login screen offers e-mail sign-in and sign-up. */
    public boolean allowRegisterWithEmail() {
        return true;
    }
}
