package com.milavio.logic;

import com.milavio.utils.FilesUtils;

/**
 * Counts the user's actions (calls, opened and deleted contacts, merges), which decide when the
 * app asks for a rating.
 */
public class RateLogic {

    private static final String USER_ACTIONS = "rate_user_actions";

    private static RateLogic instance;

    public static synchronized RateLogic getInstance() {
        if (instance == null) instance = new RateLogic();
        return instance;
    }

    public int getUserActions() {
        return FilesUtils.getIntFromPreferences(USER_ACTIONS, 0);
    }

    public void increaseUserActions() {
        FilesUtils.saveToPreferences(USER_ACTIONS, getUserActions() + 1);
    }
}
