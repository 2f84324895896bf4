package com.milavio.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.milavio.R;
import com.milavio.ui.views.AppRateDialogView;
import com.milavio.utils.FilesUtils;

/**
 * Counts the user's actions (calls, opened and deleted contacts, merges), which decide when the
 * app asks for a rating: after RATE_AFTER_ACTIONS of them the home shows the rate dialog, and
 * again after as many more each time it is dismissed, until the user rates, sends feedback or
 * asks never to see it again.
 */
public class RateLogic {

    private static final String USER_ACTIONS = "rate_user_actions";
    private static final String RATE_DONE = "rate_dialog_done";
    private static final String TIMES_SHOWN = "rate_dialog_times_shown";

    /** How many counted actions lead to the rate dialog. */
    public static final int RATE_AFTER_ACTIONS = 10;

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

    public boolean shouldShowRateDialog() {
        return !FilesUtils.getBooleanFromPreferences(RATE_DONE, false) && getUserActions() >= RATE_AFTER_ACTIONS;
    }

    /** Shows the rate dialog when enough actions were counted; returns whether it did. */
    public boolean showRateDialogIfNeeded(Activity activity) {
        if (activity.isFinishing() || !shouldShowRateDialog()) return false;
        int timesShown = FilesUtils.getIntFromPreferences(TIMES_SHOWN, 0);
        FilesUtils.saveToPreferences(TIMES_SHOWN, timesShown + 1);
        FilesUtils.saveToPreferences(USER_ACTIONS, 0);
        RateDialogListener listener = new RateDialogListener(activity);
        // "Never show again" is offered from the second time on.
        AppRateDialogView view = new AppRateDialogView(activity, activity.getClass().getSimpleName(), timesShown > 0,
                AppRateDialogView.MODE_INITIAL, listener);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        listener.setDialog(dialog);
        dialog.show();
        return true;
    }

    private static void setDone() {
        FilesUtils.saveToPreferences(RATE_DONE, true);
    }

    /** Opens the store page of the app with this package (the web page when no store app is there). */
    public static void openStorePage(Context context, String appPackage) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

    private static class RateDialogListener implements AppRateDialogView.OnRateDialogClickListener {

        private final Activity activity;
        private AlertDialog dialog;

        RateDialogListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void setDialog(AlertDialog alertDialog) {
            dialog = alertDialog;
        }

        @Override
        public void onPositiveImageClick() {
        }

        @Override
        public void onNegativeImageClick() {
        }

        @Override
        public void onNeverShowClick() {
            setDone();
            dialog.dismiss();
        }

        @Override
        public void onRateClick() {
            setDone();
            dialog.dismiss();
            openStorePage(activity, activity.getPackageName());
        }

        @Override
        public void onSendFeedbackClick() {
            setDone();
            dialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_email)))
                    .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Feedback_on_s, PackageLogic.getInstance().getAppName(activity)));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }

        @Override
        public void onCancelClick() {
        }

        @Override
        public void onDismissed() {
            dialog.dismiss();
        }
    }
}
