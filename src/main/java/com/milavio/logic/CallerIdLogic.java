package com.milavio.logic;

/**
 * Caller ID: names of unknown numbers from the backend, for a user with a session.
 */
public class CallerIdLogic {

    private static CallerIdLogic instance;

    private boolean callerIdEnabled;

    public static synchronized CallerIdLogic getInstance() {
        if (instance == null) {
            instance = new CallerIdLogic();
            instance.refreshCallerIdEnabled();
        }
        return instance;
    }

    /** Caller ID works only with a session token to ask the backend with. */
    public void refreshCallerIdEnabled() {
        callerIdEnabled = UserManager.Companion.getInstance().hasToken();
    }

    /** With a session, and while the user has it on (the settings' "identify unknown callers"). */
    public boolean isCallerIdEnabled() {
        return callerIdEnabled && SettingsLogic.getInstance().getShowUnknownCallers();
    }
}
