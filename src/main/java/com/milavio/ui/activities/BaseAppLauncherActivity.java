package com.milavio.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;

import com.milavio.logic.PackageLogic;
import com.milavio.utils.Logger;

/**
 * The app's launcher. It runs the start gates (a launch from the missed-calls notification, the
 * first run) and otherwise opens this app type's home.
 */
public class BaseAppLauncherActivity extends BaseActivity {

    private static final String TAG = "BaseAppLauncherActivity";

    /** Set on a launch from the missed-calls notification: the call log is opened instead. */
    public static final String EXTRA_OPEN_MISSED_CALLS = "open_missed_calls";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the launcher itself runs the gates here; the homes that extend it run them in their
        // own onCreate.
        if (getClass() != BaseAppLauncherActivity.class) return;

        if (!handledMissedCalls()) {
            if (PackageLogic.getInstance().isFirstRun()) startWelcomeFlow();
            else openHome();
        }
        finish();
    }

    /** Opens the call log when launched from the missed-calls notification. */
    protected boolean handledMissedCalls() {
        Intent intent = getIntent();
        if (intent == null || !intent.getBooleanExtra(EXTRA_OPEN_MISSED_CALLS, false)) return false;

        intent.removeExtra(EXTRA_OPEN_MISSED_CALLS);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI));
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, e);
        }
        return true;
    }

    protected void startWelcomeFlow() {
        startActivity(new Intent(this, OnBoardingActivity.class));
    }

    private void openHome() {
    }
}
