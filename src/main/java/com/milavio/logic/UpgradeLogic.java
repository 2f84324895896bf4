package com.milavio.logic;

import com.milavio.ui.activities.GoProActivity;

/**
 * Where the app sends a user who upgrades.
 */
public class UpgradeLogic {

    private static UpgradeLogic instance;

    public static synchronized UpgradeLogic getInstance() {
        if (instance == null) instance = new UpgradeLogic();
        return instance;
    }

    /** The upgrade screen: the Go Pro screen. */
    public Class<?> getUpgradeActivityClass() {
        return GoProActivity.class;
    }
}
