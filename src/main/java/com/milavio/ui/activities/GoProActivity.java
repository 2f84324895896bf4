/*
 * Shows the upgrade screen, styles it with the theme and primary color, and runs the purchase of
 * one product through BillingProcessor. A tap on the buy button starts the purchase, and the
 * billing result reaches onActivityResult, which hands it to the processor. The processor then
 * calls back onProductPurchased, onPurchaseHistoryRestored or onBillingError. Purchase and restore
 * write the pro flags to preferences and show a dialog that closes the screen. The field
 * userAction records the last outcome and is reported to analytics when the screen is left through
 * onBackPressed.
 */
package com.milavio.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.milavio.contacts.R;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.ThemeUtils;

public class GoProActivity extends Activity implements View.OnClickListener, BillingProcessor.IBillingHandler {

    /**
     * These codes are stored in userAction and passed to analytics when the screen closes through
     * back.
     */
    public static final int USER_ACTION_PURCHASE = 0;
    public static final int USER_ACTION_RESTORE = 1;
    public static final int USER_ACTION_CANCEL = 2;
    public static final int USER_ACTION_GET_IT_FREE = 3;

    private final String logTag = "Simpler";
    private final String proProductId = "simpler_pro";

    BillingProcessor billingProcessor;

    TextView getProButton;

    private String goProAction;

    /**
     * Starts as cancel, so leaving without any action reports cancel; purchase, restore and the
     * get-it-free tap overwrite it.
     */
    int userAction = USER_ACTION_CANCEL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_pro_layout);
        getWindow().setBackgroundDrawableResource(ThemeUtils.getScreenBackgroundColor());
        // A tap outside the window does not close the screen, so leaving goes through the cancel
        // icon or back, and both reach onBackPressed and its analytics call.
        setFinishOnTouchOutside(false);

        // Created before any click handler is set up, since onClick and onActivityResult both use
        // it; this activity is passed as the handler that receives the billing callbacks.
        billingProcessor = new BillingProcessor(this, null, this);

        int mainColor = SettingsLogic.getPrimaryColor();
        int titleColor = getResources().getColor(ThemeUtils.getTitleColor());
        int subTitleColor = getResources().getColor(ThemeUtils.getSubtitleColor());

        TextView appNameText = findViewById(R.id.appname_textView);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Cocon-Regular.ttf");
        appNameText.setTypeface(typeface);
        appNameText.setTextColor(mainColor);

        // get details text from intent
        TextView detailsTextView = findViewById(R.id.details_textView);
        String detailsText = getIntent().getStringExtra("go_pro_details_text");
        // A missing or empty extra hides the text view instead of showing a blank line.
        if (detailsText == null || detailsText.isEmpty()) {
            detailsTextView.setVisibility(View.GONE);
        } else {
            detailsTextView.setText(detailsText);
            detailsTextView.setTextColor(subTitleColor);
            detailsTextView.setVisibility(View.VISIBLE);
        }

        TextView getMoreTextView = findViewById(R.id.get_more_textView);
        getMoreTextView.setTextColor(titleColor);

        // The three arrays are read by the same index, so entry i of each belongs to the same
        // feature row; the loop is bounded by titles alone, so all three must keep equal length.
        int[] titles = {R.id.title1, R.id.title2, R.id.title3};
        int[] subTitles = {R.id.subtitle1, R.id.subtitle2, R.id.subtitle3};
        int[] checkboxes = {R.id.checkbox1, R.id.checkbox2, R.id.checkbox3};

        for (int i = 0; i != titles.length; ++i) {
            TextView titleTextView = findViewById(titles[i]);
            TextView subTitleTextView = findViewById(subTitles[i]);
            ImageView checkbox = findViewById(checkboxes[i]);
            titleTextView.setTextColor(titleColor);
            subTitleTextView.setTextColor(subTitleColor);
            checkbox.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }

        // Only hides feature rows and does not touch the buttons set up below.
        setupLayoutVisibility();

        getProButton = findViewById(R.id.get_pro_textView);
        getProButton.setBackgroundColor(mainColor);
        getProButton.setOnClickListener(this);
        // Upper-cased with the app's chosen locale rather than the device default, and used only
        // when no button text is stored in preferences under the key below.
        String defaultButtonText = getString(R.string.Get_pro).toUpperCase(SettingsLogic.getInstance().getLocalization());
        String buttonText = FilesUtils.getStringFromPreferences("get_pro_button_text", defaultButtonText);
        getProButton.setText(buttonText);

        TextView getItFreeButton = findViewById(R.id.get_it_free_textView);
        if (ConfigurationLogic.getInstance().isGetItFreeEnabled()) {
            getItFreeButton.setVisibility(View.VISIBLE);
            getItFreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only records the choice for analytics; the screen stays open until the user
                    // leaves it.
                    userAction = USER_ACTION_GET_IT_FREE;
                }
            });
        } else {
            getItFreeButton.setVisibility(View.GONE);
        }

        // get go pro action from intent
        goProAction = getIntent().getStringExtra("go_pro_action");

        // The action extra is read first, so the appearance event and every later analytics call
        // carry the same value, which is null when the extra is absent.
        AnalyticsUtils.goProScreenAppearance(goProAction);

        ImageView cancelImageView = findViewById(R.id.cancel_imageView);
        cancelImageView.setOnClickListener(this);
        cancelImageView.setColorFilter(Color.parseColor("#BFBFBF"), PorterDuff.Mode.SRC_IN);
    }

    private void setupLayoutVisibility() {
        RelativeLayout mergeLayout = findViewById(R.id.merge_layout);
        RelativeLayout backupLayout = findViewById(R.id.backup_layout);
        RelativeLayout themesLayout = findViewById(R.id.themes_layout);

        PackageLogic packageLogic = PackageLogic.getInstance();
        String packageName = this.getPackageName();

        // The checks run in order and the first match wins: a dialer app keeps only the themes
        // row, a merge app only the merge row, and a backup app only the backup row. If none
        // matches, all three rows keep the visibility set in the layout.
        if (packageLogic.isDialerApp(packageName)) {
            mergeLayout.setVisibility(View.GONE);
            backupLayout.setVisibility(View.GONE);
        } else if (packageLogic.isMergeApp(packageName)) {
            themesLayout.setVisibility(View.GONE);
            backupLayout.setVisibility(View.GONE);
        } else if (packageLogic.isBackupApp(packageName)) {
            themesLayout.setVisibility(View.GONE);
            mergeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.get_pro_textView:
                // Starts the purchase flow; the outcome arrives later through onActivityResult and
                // the billing callbacks, not as a return value here.
                billingProcessor.purchase(this, proProductId);
                break;


            case R.id.cancel_imageView:
                // Goes through onBackPressed rather than finish, so the user action is reported
                // and the slide-down animation applies.
                onBackPressed();
                break;

            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Reports the user action once the screen starts closing; the purchase and restore dialogs
        // call finish directly and so do not pass through here.
        AnalyticsUtils.goProScreenUserAction(goProAction, userAction);

        // Must follow the close call so that the slide-down exit animation replaces the default
        // one.
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.googleAnalyticsEnterScreen(getClass().getSimpleName(), this);
        AnalyticsUtils.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtils.stopSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The processor gets the first look at every result. Only when it does not claim the
        // result is the result passed to the superclass and checked for request code 302, where
        // RESULT_OK closes the screen the same way the cancel icon does.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 302) {
                if (resultCode == RESULT_OK) {
                    onBackPressed();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection before the activity is torn down; the null check guards
        // against the field not being set.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBillingInitialized() {
        /*
    	 * Called when BillingProcessor was initialized and it's ready to purchase
    	 */
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Runs on a background thread, so the owned-purchases query does not block the UI
                // thread.
                billingProcessor.loadOwnedPurchasesFromGoogle();

                return null;
            }
        }.execute();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        /*
    	 * Called when requested PRODUCT ID was successfully purchased
    	 */
        saveProPreferences();

        // The flags are saved before the dialog appears, so they stay stored even if the user
        // never taps OK.
        showPurchaseSuccessDialog();

        AnalyticsUtils.goProScreenProductPurchased(goProAction);

        userAction = USER_ACTION_PURCHASE;
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        /*
    	 * Called when some error occurred
    	 */
        Log.e(logTag, "onBillingError: [errorCode]: " + errorCode);

        // Fallback text for analytics when the library passes no Throwable.
        String errorMessage = "no message";
        if (error != null) {
            errorMessage = error.getLocalizedMessage();
            Log.e(logTag, errorMessage);
        }

        AnalyticsUtils.goProScreenError(errorCode, errorMessage);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        /*
    	 * Called when purchase history was restored
    	 */
        if (billingProcessor.isPurchased(proProductId)) {
            // Runs only when the pro product is among the restored purchases; otherwise a restore
            // changes nothing and shows no dialog.
            saveProPreferences();

            showPurchaseRestoredDialog();

            userAction = USER_ACTION_RESTORE;
        }
    }

    private void saveProPreferences() {
        // Both flags are written together and set only to true; nothing in this screen clears
        // them.
        FilesUtils.saveToPreferences("is_pro_user", true);
        FilesUtils.saveToPreferences("recreate_option_menu", true);
    }

    private void showPurchaseSuccessDialog() {
        String appName = PackageLogic.getInstance().getAppName(this);
        String dialogsText = String.format(getString(R.string.Your_purchase_was_successful), appName);
        showPurchaseDialog(getString(R.string.Thank_you), dialogsText);
    }

    private void showPurchaseRestoredDialog() {
        String appName = PackageLogic.getInstance().getAppName(this);
        String dialogsText = String.format(getString(R.string.Your_purchase_was_restored), appName);
        showPurchaseDialog(getString(R.string.Purchase_restored_successfully), dialogsText);
    }

    private void showPurchaseDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be cancelled, so the only way out is the OK button, which finishes the
        // activity with the slide-down animation.
        builder.setCancelable(false);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finish ends the activity without passing through onBackPressed.
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
            }
        };

        builder.setPositiveButton(getString(R.string.OK), listener);
        builder.show();
    }
}
