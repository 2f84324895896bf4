/*
 * Background task that merges contacts, calling MergeLogic's manual or automatic back-thread merge
 * depending on the flag given at construction, and doing nothing when no application context is
 * available.
 */
package com.milavio.runnables;

import android.content.Context;

import com.milavio.application.SimplerApplication;
import com.milavio.logic.MergeLogic;

public class MergeContactsRunnable extends BaseRunnable {

    private boolean manual;

    public MergeContactsRunnable(boolean manual) {
        super();
        this.manual = manual;
    }

    @Override
    public void run() {
        Context context = SimplerApplication.getContext();
        if (context == null) {
            return;
        }

        if (manual) {
            MergeLogic.getInstance().backThreadManualMergeContacts(context);
        } else {
            MergeLogic.getInstance().backThreadMergeContacts(context);
        }
    }
}
