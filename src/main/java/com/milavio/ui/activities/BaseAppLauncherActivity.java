package com.milavio.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.milavio.application.SimplerApplication;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.MainActivityUtils;
import com.milavio.logic.RateLogic;
import com.milavio.logic.TermsLogic;
import com.milavio.logic.UserManager;
import com.milavio.services.CallLogService;
import com.milavio.services.RegisterAnonymousLoginService;
import com.milavio.ui.views.NewTermsView;
import com.milavio.utils.FCMUtils;
import com.milavio.utils.FilesUtils;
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

        // The call-log watch behind the missed-call notifications (it needs to read the call log).
        if (!CallLogService.isServiceAlive() && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_CALL_LOG) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, CallLogService.class));
        }

        // No push service here: the device keeps one random push id, made on its first start.
        String fcmToken = FilesUtils.getStringFromPreferences(FCM_TOKEN, null);
        storeAndUpdateToken(fcmToken != null ? fcmToken : FCMUtils.fakedTokenGenerator(64));

        if (!handledMissedCalls()) {
            if (PackageLogic.getInstance().isFirstRun()) startWelcomeFlow();
            else if (TermsLogic.INSTANCE.isNeedNewTermsPopup(this)) {
                showNewTermsPopup();
                return;
            } else openHome();
        }
        finish();
    }

    private static final String FCM_TOKEN = "fcmToken";

    /** Keeps the push token and registers the device anonymously while it has no session. */
    public static void storeAndUpdateToken(String fcmToken) {
        FilesUtils.saveToPreferences(FCM_TOKEN, fcmToken);
        if (!UserManager.Companion.getInstance().hasToken()) {
            Context context = SimplerApplication.getContext();
            Intent intent = new Intent(context, RegisterAnonymousLoginService.class).putExtra("fcmToken", fcmToken);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /** An install from before the new terms accepts them first; then the home opens. */
    private void showNewTermsPopup() {
        NewTermsView termsView = new NewTermsView(this);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(termsView).setCancelable(false).create();
        termsView.setOnAcceptListener(new NewTermsView.OnAcceptListener() {
            @Override
            public void onSuccess() {
                dialog.dismiss();
                openHome();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The configuration is the app's own (ConfigurationLogic), so it is set once the screen is.
        onConfigurationFileSet();
    }

    /** Called when the app's configuration is set; a home applies it (e.g. hides the pro button). */
    public void onConfigurationFileSet() {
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

    /** The homes that extend the launcher ask for a rating here once enough actions were counted. */
    @Override
    protected void onResume() {
        super.onResume();
        if (getClass() != BaseAppLauncherActivity.class) RateLogic.getInstance().showRateDialogIfNeeded(this);
    }

    private void openHome() {
        startActivity(MainActivityUtils.INSTANCE.getMainActivityIntent(this));
    }
}
