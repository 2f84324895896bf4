/*
 * Shows an offer screen for an automatic-backup subscription: a RecyclerView list with a header,
 * spacers and feature rows sits above a purchase button. onCreate gets the billing helper, runs
 * its setup when needed, then queries inventory and registers a receiver for purchase updates. The
 * yearly price appears on the button only when configuration allows it. The button goes through
 * subscribe: a logged-out user is sent to login, and a later LoginEvent starts the yearly purchase
 * flow. A successful purchase updates subscription state, sets RESULT_OK, arms the backup alarm,
 * posts an event and shows a dialog. Back may show a "stay unprotected" sheet instead of leaving,
 * and onDestroy releases billing and reports analytics.
 */
package com.milavio.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.events.AutoBackupPurchaseEvent;
import com.milavio.events.LoginEvent;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.BillingLogic;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.SubscriptionLogic;
import com.milavio.ui.views.StayUnprotectedView;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.Iab.IabBroadcastReceiver;
import com.milavio.utils.Iab.IabHelper;
import com.milavio.utils.Iab.IabResult;
import com.milavio.utils.Iab.Inventory;
import com.milavio.utils.Iab.Purchase;
import com.milavio.utils.Iab.SkuDetails;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AutoBackupSubscriptionActivity extends BaseActivity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Request code handed to launchSubscriptionPurchaseFlow; onActivityResult passes every result
     * to iabHelper.handleActivityResult, which claims the ones it recognizes.
     */
    public static final int RC_REQUEST = 10007;

    /**
     * Compared with ConfigurationLogic.getAutoBackupSubButtonText in onCreate; only
     * TEXT_START_FREE_TRIAL changes the label, and any other value, TEXT_TURN_ON included, keeps
     * the "Turn on now" text.
     */
    public static final int TEXT_TURN_ON = 1;
    public static final int TEXT_START_FREE_TRIAL = 2;

    /**
     * Intent extra key read into cameFrom in onCreate; the CAME_FROM_ values are what callers can
     * put under it, and onDestroy reports it unchanged.
     */
    public static final String ARG_CAME_FROM = "arg_came_from";

    public static final String CAME_FROM_SWITCH_CLICK = "Switch click";
    public static final String CAME_FROM_AUTO_PROMPT = "Auto prompt";
    public static final String CAME_FROM_FULL_BACKUP = "Full backup completed";

    private BottomSheetLayout bottomSheetLayout;
    /**
     * Set in onCreate and nulled in onDestroy; both billing listeners and onActivityResult check
     * for null, so callbacks arriving after destruction do nothing.
     */
    private IabHelper iabHelper;
    private IabBroadcastReceiver iabBroadcastReceiver;

    private ListAdapter adapter;

    private ArrayList<ListItem> items;

    private String cameFrom;
    /**
     * What led to the purchase attempt: "cancel" from onCreate, then "main purchase button click"
     * or "alert button click"; only the last value set is reported in onDestroy.
     */
    private String source;
    /**
     * Set only by a successful purchase; onDestroy sends the buy analytics event when it is true.
     */
    private boolean purchased;

    /**
     * viewType is the key both adapter switches use: 0 end spacer, 1 small spacer, 2 header, 3
     * feature row.
     */
    private abstract class ListItem {
        protected int viewType;

        public ListItem(int viewType) {
            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }
    }

    /**
     * Type 0. populateItems adds it last. It pads the end of the list to the
     * height of buttons_layout.
     */
    private class TopSpacerItem extends ListItem {

        public TopSpacerItem() {
            super(0);
        }
    }

    /**
     * Type 1: a fixed 16-pixel gap placed after the header by populateItems.
     */
    private class SpacerItem extends ListItem {

        public SpacerItem() {
            super(1);
        }
    }

    /**
     * Type 2: carries no data; HeaderViewHolder fills its own texts, so binding only toggles the
     * close button.
     */
    private class HeaderItem extends ListItem {

        public HeaderItem() {
            super(2);
        }
    }

    /**
     * Type 3: title, subtitle and drawable shown by bindFeatureItem.
     */
    private class FeatureItem extends ListItem {

        public String title;
        public String subtitle;
        public int iconResId;

        public FeatureItem(String title, String subtitle, int iconResId) {
            super(3);
            this.title = title;
            this.subtitle = subtitle;
            this.iconResId = iconResId;
        }
    }

    private class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Text, colors and the close handler are set once at creation, since the header content never
     * changes between binds.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public ImageView closeImageView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            TextView titleTextView = itemView.findViewById(R.id.title_text_view);
            titleTextView.setTextColor(ContextCompat.getColor(AutoBackupSubscriptionActivity.this, R.color.title_light));

            TextView detailsTextView = itemView.findViewById(R.id.details_text_view);
            detailsTextView.setTextColor(ContextCompat.getColor(AutoBackupSubscriptionActivity.this, R.color.subtitle_light));
            detailsTextView.setText(String.format("%s\n%s",
                    getString(R.string.Keep_your_contacts_safe_in_the_cloud_with_automatic_backup_subscription),
                    getString(R.string.Every_single_change_will_be_saved_securely_even_when_the_app_is_closed)));

            ImageView imageView = itemView.findViewById(R.id.app_icon_imageView);
            // SRC_IN tints the icon entirely with the user's primary color and keeps only the
            // icon's alpha shape.
            imageView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            closeImageView = itemView.findViewById(R.id.close_image_view);
            closeImageView.setColorFilter(ContextCompat.getColor(AutoBackupSubscriptionActivity.this, R.color.subtitle_extra_light), PorterDuff.Mode.SRC_IN);
            closeImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Close goes through onBackPressed so it gets the same stay-unprotected check
                    // as the system back button.
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Colors are applied once here; bindFeatureItem only swaps text and icon when a holder is
     * reused.
     */
    private class FeatureViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;

        public FeatureViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title_text_view);
            subtitleView = itemView.findViewById(R.id.subtitle_text_view);
            iconView = itemView.findViewById(R.id.image_view);

            titleView.setTextColor(ContextCompat.getColor(AutoBackupSubscriptionActivity.this, R.color.title_light));
            subtitleView.setTextColor(ContextCompat.getColor(AutoBackupSubscriptionActivity.this, R.color.subtitle_light));
            iconView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;

        public ListAdapter() {
            inflater = LayoutInflater.from(AutoBackupSubscriptionActivity.this);
        }

        private void bindFeatureItem(FeatureItem item, FeatureViewHolder viewHolder) {
            viewHolder.titleView.setText(item.title);
            viewHolder.subtitleView.setText(item.subtitle);
            viewHolder.iconView.setImageResource(item.iconResId);
        }

        @Override
        public int getItemCount() {
            // items is built by populateItems in onCreate before the adapter exists, so the count
            // is always six.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = items.get(position);
            return item.getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);

            switch (getItemViewType(position)) {
                case 2: {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                    // While the stay-unprotected sheet is showing, the close button is not
                    // clickable; showStayUnprotectedSheet and its dismiss listener call
                    // notifyDataSetChanged so this rebind runs on each change.
                    boolean clickable = !bottomSheetLayout.isSheetShowing();
                    viewHolder.closeImageView.setClickable(clickable);
                    break;
                }
                case 3: {
                    bindFeatureItem((FeatureItem) item, (FeatureViewHolder) holder);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case 0: {
                    // The height is read when the holder is created, using whatever buttons_layout
                    // has measured by then, and falls back to 300 when the layout is not found.
                    View itemView = findViewById(R.id.buttons_layout);
                    int height = (itemView != null) ? itemView.getMeasuredHeight() : 300;
                    itemView = new View(AutoBackupSubscriptionActivity.this);
                    // With the pixel unit applyDimension returns the value unchanged, so a
                    // measured height of 300 gives a 300-pixel spacer.
                    itemView.setMinimumHeight((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics()));
                    holder = new SpacerViewHolder(itemView);
                    break;
                }
                case 1: {
                    View itemView = new View(AutoBackupSubscriptionActivity.this);
                    // Also in pixels, not density-independent units, so the gap is 16 raw pixels
                    // on every screen.
                    itemView.setMinimumHeight((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_PX, 16, getResources().getDisplayMetrics()));
                    holder = new SpacerViewHolder(itemView);
                    break;
                }
                case 2: {
                    View itemView = inflater.inflate(R.layout.auto_backup_subscription_header_list_item, parent, false);
                    holder = new HeaderViewHolder(itemView);
                    break;
                }
                case 3: {
                    View itemView = inflater.inflate(R.layout.upgrade_feature_list_item, parent, false);
                    holder = new FeatureViewHolder(itemView);
                    break;
                }
            }

            // Only types 0 to 3 reach here, because populateItems creates nothing else.
            return holder;
        }
    }

    /**
     * Shared by the first query and by receivedBroadcast; a null iabHelper means the activity was
     * destroyed, so the result is dropped.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (iabHelper != null) {
                if (result.isFailure()) {
                    showError("Failed to query inventory: " + result);
                } else {
                    ConfigurationLogic configurationLogic = ConfigurationLogic.getInstance();
                    // When configuration disables the price, year_price_textView keeps whatever
                    // visibility the layout gives it.
                    if (configurationLogic.showAutoBackupSubButtonPrice(AutoBackupSubscriptionActivity.this)) {
                        showYearPrice(inventory);
                    }
                }
            }
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (iabHelper != null) {
                if (result.isFailure()) {
                    // A failure is only logged and reported to analytics, with no dialog, so the
                    // user stays on this screen.
                    String message = String.format("[code = %s] [message = %s]", result.getResponse(), result.getMessage());
                    Logger.e("onPurchaseFailure: " + message);
                    AnalyticsUtils.onPurchaseFailure("Subscription", message);
                } else {
                    purchased = true;

                    SubscriptionLogic.getInstance().setSubValue(true);
                    // Tells the activity that started this one, if it used a result request, that
                    // a purchase happened.
                    setResult(Activity.RESULT_OK);
                    // The alarm is armed only for a logged-in user; the purchase flow is normally
                    // reached through subscribe or onLoginEvent, both after login.
                    if (LoginLogic.getInstance().isUserLoggedIn()) {
                        BackupLogic.getInstance().setAutoBackupAlarm(AutoBackupSubscriptionActivity.this, true);
                    }

                    // Lets other EventBus subscribers react to the new subscription without
                    // waiting for this screen to close.
                    EventBus.getDefault().post(new AutoBackupPurchaseEvent(true));

                    showPurchaseSuccessDialog(purchase);
                }
            }
        }
    };

    /**
     * setStatusBarColor exists from API 21 on, and the status bar color is drawn only with
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so older devices keep their bar.
     */
    private void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    private void queryInventory() {
        // The receiver is registered before the query so later purchase updates trigger
        // receivedBroadcast, which queries again; onDestroy unregisters it.
        iabBroadcastReceiver = new IabBroadcastReceiver(this);
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        ContextCompat.registerReceiver(this, iabBroadcastReceiver, broadcastFilter, ContextCompat.RECEIVER_EXPORTED);

        try {
            // Asks for details (true) of one in-app SKU and two subscription SKUs; the result
            // arrives in inventoryListener.
            List<String> inAppSkus = new ArrayList<>();
            inAppSkus.add("simpler_pro");
            List<String> subSkus = new ArrayList<>();
            subSkus.add("auto_backup_subscription_yearly_3");
            subSkus.add("auto_backup_subscription_monthly_2");

            iabHelper.queryInventoryAsync(true, inAppSkus, subSkus, inventoryListener);
        } catch (Exception exception) {
            // A failed query start is only logged to crash reporting, so the button simply shows
            // no price.
            AnalyticsUtils.logCrashlyticsException(exception);
        }
    }

    /**
     * With the yearly SKU present, a price of "$29.99" becomes "$29.99 / yearly"; a missing SKU or
     * text view leaves the label unchanged.
     */
    private void showYearPrice(Inventory inventory) {
        SkuDetails yearlyDetails = inventory.getSkuDetails("auto_backup_subscription_yearly_3");
        if (yearlyDetails != null) {
            TextView yearPriceTextView = findViewById(R.id.year_price_textView);
            if (yearPriceTextView != null) {
                String price = yearlyDetails.getPrice();
                String yearly = getString(R.string.Yearly).toLowerCase();

                StringBuilder priceBuilder = new StringBuilder();
                priceBuilder.append(price);
                priceBuilder.append(" / ");
                priceBuilder.append(yearly);

                yearPriceTextView.setText(priceBuilder.toString());
                yearPriceTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPurchaseSuccessDialog(Purchase purchase) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        };

        String title;

        // The monthly SKU gives "Monthly" and any other SKU "Yearly", which is placed into the
        // success message's format slot.
        if (purchase.getSku().equals("auto_backup_subscription_monthly_2")) {
            title = getString(R.string.Monthly);
        } else {
            title = getString(R.string.Yearly);
        }
        title = String.format(getString(R.string.Your_s_subscription_purchase_was_successful_and_Auto_Backup_is_now_available_on_your_device), title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setNeutralButton(getString(R.string.OK), listener);
        // The dialog cannot be dismissed by back or outside taps; OK calls onBackPressed, so
        // leaving runs the usual stay-unprotected check.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void subscribe() {
        // A logged-out user goes to login first; this activity stays registered with EventBus, so
        // onLoginEvent resumes the purchase after sign-in.
        if (!LoginLogic.getInstance().isUserLoggedIn()) {
            startLoginActivity();
        } else {
            launchPurchaseFlow();
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("screen_title", getString(R.string.Login));
        intent.putExtra("screen_subtitle", getString(R.string.Please_login_to_enable_Auto_Backup));
        intent.putExtra("came_from", "enable auto backup");
        startActivity(intent);
        // Slides the login screen up over this one without animating this screen out.
        overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    private void launchPurchaseFlow() {
        try {
            // Always buys the yearly SKU; the monthly SKU is only recognized when naming it in the
            // success dialog.
            iabHelper.launchSubscriptionPurchaseFlow(this, "auto_backup_subscription_yearly_3", RC_REQUEST, purchaseListener);
        } catch (Exception exception) {
            // Errors here, such as another billing operation still running, are shown to the user
            // as an alert and logged.
            exception.printStackTrace();
            showError(exception.getMessage());
            AnalyticsUtils.logCrashlyticsException(exception);
        }
    }

    /**
     * Builds header, spacer, three feature rows and end spacer, i.e. view types 2, 1, 3, 3, 3, 0
     * in that order.
     */
    private void populateItems() {
        items = new ArrayList<>();

        items.add(new HeaderItem());
        items.add(new SpacerItem());
        items.add(new FeatureItem(getString(R.string.Never_lose_another_contact),
                getString(R.string.Automatically_backup_all_your_contacts_as_you_add_them), R.drawable.ic_checkmark_icon));
        items.add(new FeatureItem(getString(R.string.Available_from_any_device), getString(R.string.Easily_access_from_any_mobile_device),
                R.drawable.ic_checkmark_icon));
        items.add(new FeatureItem(getString(R.string.All_your_contacts_in_one_place),
                String.format("%s Google, Exchange, iCloud, Yahoo", getString(R.string.Backup_all_your_accounts)), R.drawable.ic_checkmark_icon));
        items.add(new TopSpacerItem());
    }

    private void showStayUnprotectedSheet() {
        StayUnprotectedView sheetView = new StayUnprotectedView(this);
        sheetView.setClickListener(new StayUnprotectedView.OnClickListener() {

            @Override
            public void onClick(int position) {
                // Position 1 closes the sheet and starts the purchase with source "alert button
                // click"; -1 leaves the screen; other positions do nothing.
                if (position == 1) {
                    bottomSheetLayout.dismissSheet();
                    source = "alert button click";
                    subscribe();
                } else if (position == -1) {
                    exitActivity();
                }
            }
        });

        bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {

            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                // On dismissal the status bar returns to the dark shade of the primary color, and
                // the rebind makes the header close button clickable again.
                applyStatusBarColor(UiUtils.getPrimaryDarkColor(SettingsLogic.getPrimaryColor()));
                adapter.notifyDataSetChanged();
            }
        });
        bottomSheetLayout.setInterceptContentTouch(false);
        bottomSheetLayout.showWithSheetView(sheetView);

        // Black status bar while the sheet is up; the rebind disables the header close button.
        applyStatusBarColor(Color.BLACK);
        adapter.notifyDataSetChanged();
    }

    private void exitActivity() {
        // Calls the superclass directly so this class's onBackPressed, and with it the sheet, is
        // skipped; the screen then slides down.
        super.onBackPressed();
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
    }

    void showError(String message) {
        // All billing errors go through here and show a dismissible alert with an "Error: "
        // prefix.
        showAlert("Error: " + message);
    }

    void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.OK), null);
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After onDestroy the helper is null and the result is dropped without calling super.
        if (iabHelper == null) {
            return;
        }

        // The helper consumes the RC_REQUEST result and calls purchaseListener; any other result
        // goes to the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        ConfigurationLogic configurationLogic = ConfigurationLogic.getInstance();
        SubscriptionLogic subscriptionLogic = SubscriptionLogic.getInstance();
        boolean showStayUnprotectedAlert = configurationLogic.showStayUnprotectedAlert();
        boolean subscribed = subscriptionLogic.isSubscribedAutoBackup();

        // Leaves at once when the alert is turned off in configuration or the user already has the
        // subscription; only an unsubscribed user with the alert on sees the sheet.
        if (!showStayUnprotectedAlert || subscribed) {
            exitActivity();
        } else {
            showStayUnprotectedSheet();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_backup_subscription);

        setActivityColors();

        // The button label defaults to "Turn on now"; configuration type 2 switches it to "Start
        // free trial".
        TextView yearTextView = findViewById(R.id.year_textView);
        if (yearTextView != null) {
            String text = getString(R.string.Turn_on_now);
            int type = ConfigurationLogic.getInstance().getAutoBackupSubButtonText();
            switch (type) {
                case TEXT_START_FREE_TRIAL: {
                    text = getString(R.string.Start_free_trial);
                    break;
                }
                default: {
                    break;
                }
            }
            yearTextView.setText(text);
        }

        LinearLayout yearLayout = findViewById(R.id.year_layout);
        if (yearLayout != null) {
            yearLayout.setBackgroundColor(SettingsLogic.getPrimaryColor());
            yearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    source = "main purchase button click";
                    subscribe();
                }
            });
        }

        populateItems();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            adapter = new ListAdapter();
            recyclerView.setAdapter(adapter);
        }

        // The helper may already be set up from earlier use, in which case inventory is queried at
        // once; otherwise setup runs first.
        iabHelper = BillingLogic.getInstance().getIabHelper(this);
        iabHelper.enableDebugLogging(false);

        if (iabHelper.isSetupDone()) {
            queryInventory();
        } else {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Failed setup shows an alert and skips the query, so no price is shown; the
                    // null check covers destruction before setup finished.
                    if (!result.isSuccess() || result.isFailure()) {
                        showError("Problem setting up in-app billing: " + result);
                    } else if (iabHelper != null) {
                        queryInventory();
                    }
                }
            });
        }

        // Assigned after the adapter is set; binding happens in a later layout pass, so the header
        // bind reads this field after it is set.
        bottomSheetLayout = findViewById(R.id.bottomsheet);

        // Needed for onLoginEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // cameFrom is null when the extra is absent and is reported as is.
        cameFrom = getIntent().getStringExtra(ARG_CAME_FROM);
        purchased = false;
        // "cancel" is what gets reported when the user never taps a purchase button.
        source = "cancel";
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        if (iabBroadcastReceiver != null) {
            unregisterReceiver(iabBroadcastReceiver);
        }

        if (iabHelper != null) {
            // disposeWhenFinished lets a running operation end before release, and nulling the
            // field makes late callbacks no-ops.
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }

        // The appearance event is sent on every destroy; the buy event follows only after a
        // successful purchase.
        AnalyticsUtils.autoBackupPurchaseAppears(cameFrom, source);
        if (purchased) {
            AnalyticsUtils.autoBackupPurchaseUserBuy(cameFrom, source);
        }

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        // A sign-in received while this screen is alive starts the purchase flow.
        if (event.isLoggedIn) {
            launchPurchaseFlow();
        }
    }

    @Override
    public void receivedBroadcast() {
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException exception) {
            showError("Error querying inventory. Another async operation in progress.");
        }
    }
}
