package com.milavio.logic;

import android.content.Context;

import com.milavio.ui.activities.AutoBackupSubscriptionActivity;

/**
 * What the upgrade and subscription screens offer (local defaults; nothing configures them
 * remotely here).
 */
public class ConfigurationLogic {

    private static ConfigurationLogic instance;

    public static synchronized ConfigurationLogic getInstance() {
        if (instance == null) instance = new ConfigurationLogic();
        return instance;
    }

    /** The Go Pro screen offers no "get it free" way. */
    public boolean isGetItFreeEnabled() {
        return false;
    }

    /** The subscription button shows the store's yearly price. */
    public boolean showAutoBackupSubButtonPrice(Context context) {
        return true;
    }

    /** The subscription button's text: AutoBackupSubscriptionActivity.TEXT_TURN_ON or TEXT_START_FREE_TRIAL. */
    public int getAutoBackupSubButtonText() {
        return AutoBackupSubscriptionActivity.TEXT_TURN_ON;
    }

    /** Leaving the subscription screen unsubscribed shows the stay-unprotected sheet. */
    public boolean showStayUnprotectedAlert() {
        return true;
    }

    /** The home shows its upgrade (pro) button. */
    public boolean isUpgradeButtonVisible() {
        return true;
    }

    /** Merging duplicates is for paying users only (any count, once bought). */
    public boolean canMerge(int duplicatesCount) {
        return BillingLogic.getInstance().isDiffValueValid();
    }

    /** What the Go Pro screen says when a merge was refused. */
    public String getNoMergeDetailsString(Context context) {
        return context.getString(com.milavio.R.string.Upgrade_to_Pro_to_merge_all_your_duplicates_in_one_tap);
    }
}
