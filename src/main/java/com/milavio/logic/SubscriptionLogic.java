/*
 * Keeps one flag in the app's preferences that records whether the auto-backup subscription is
 * held. The single lazily created instance writes it through setSubValue and reads it back, and it
 * reads false until it is first written.
 */
package com.milavio.logic;

import com.milavio.utils.FilesUtils;

/**
 * The auto-backup subscription: stored when the store reports it bought.
 */
public class SubscriptionLogic {

    private static final String AUTO_BACKUP_SUBSCRIBED = "auto_backup_subscribed";

    private static SubscriptionLogic instance;

    public static synchronized SubscriptionLogic getInstance() {
        if (instance == null) instance = new SubscriptionLogic();
        return instance;
    }

    public void setSubValue(boolean subscribed) {
        FilesUtils.saveToPreferences(AUTO_BACKUP_SUBSCRIBED, subscribed);
    }

    public boolean isSubscribedAutoBackup() {
        return FilesUtils.getBooleanFromPreferences(AUTO_BACKUP_SUBSCRIBED, false);
    }
}
