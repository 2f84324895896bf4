package com.milavio.events;

/** Posted on EventBus when the auto-backup subscription was bought (true). */
public class AutoBackupPurchaseEvent {

    public final boolean purchased;

    public AutoBackupPurchaseEvent(boolean purchased) {
        this.purchased = purchased;
    }
}
