package com.milavio.logic;

import android.content.Context;

import com.milavio.utils.FilesUtils;
import com.milavio.utils.Iab.IabHelper;

/**
 * The app's billing: one in-app billing helper shared by the screens that sell, and whether the
 * user paid for the pro version.
 */
public class BillingLogic {

    /** Set by GoProActivity once the store reports the pro product bought or restored. */
    private static final String IS_PRO_USER = "is_pro_user";

    private static BillingLogic instance;

    private IabHelper iabHelper;

    public static synchronized BillingLogic getInstance() {
        if (instance == null) instance = new BillingLogic();
        return instance;
    }

    /** The shared helper; a fresh one once the last was disposed (its setup may be done already). */
    public synchronized IabHelper getIabHelper(Context context) {
        if (iabHelper == null || iabHelper.isDisposed()) {
            iabHelper = new IabHelper(context.getApplicationContext());
        }
        return iabHelper;
    }

    /** True only for a paying user: one who bought the pro version. */
    public boolean isDiffValueValid() {
        return FilesUtils.getBooleanFromPreferences(IS_PRO_USER, false);
    }
}
