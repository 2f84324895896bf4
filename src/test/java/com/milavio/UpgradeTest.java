/*
 * Robolectric tests of the upgrade screens GoProActivity and AutoBackupSubscriptionActivity, where
 * billing answers unpaid unless a test first records a purchase in BillingStore. Activities are
 * started through start, which keeps their controllers so that tearDown can destroy each one
 * before the next test. The test registers itself on the default EventBus to collect the purchased
 * flag of each AutoBackupPurchaseEvent. Analytics are read as the event names logged since setUp,
 * so events from earlier tests never count. BillingStore is static, so it is cleared both before
 * and after each test.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.events.AutoBackupPurchaseEvent;
import com.milavio.events.LoginEvent;
import com.milavio.logic.BillingLogic;
import com.milavio.logic.SubscriptionLogic;
import com.milavio.logic.UpgradeLogic;
import com.milavio.ui.activities.AutoBackupSubscriptionActivity;
import com.milavio.ui.activities.GoProActivity;
import com.milavio.ui.activities.LoginActivity;
import com.milavio.utils.FilesUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import host.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Product id of the yearly auto-backup subscription; recording it as owned is what lets the
     * subscription purchase succeed in the last test.
     */
    private static final String YEARLY = "auto_backup_subscription_yearly_3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by start, kept so tearDown can take each through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The purchased flag of each AutoBackupPurchaseEvent received, in order of arrival.
     */
    private final List<Boolean> purchaseEvents = new ArrayList<>();
    /**
     * Size of the shared analytics log when this test began; analytics() skips that many entries.
     */
    private int analyticsBefore;

    /**
     * Delivered by EventBus on the posting thread, its default mode, while this test is
     * registered.
     */
    @Subscribe
    public void onPurchase(AutoBackupPurchaseEvent event) {
        purchaseEvents.add(event.purchased);
    }

    @Before
    public void setUp() {
        // Drops purchases that an earlier test recorded before anything reads the store.
        BillingStore.clearPurchasesForTest();
        EventBus.getDefault().register(this);
        // getInstance returns a shared logger whose list may already hold other tests' events, so
        // only its current size is noted.
        analyticsBefore = FirebaseAnalytics.getInstance(app).getLoggedEventsForTest().size();
    }

    @After
    public void tearDown() {
        // The screens listen on the shared EventBus: none may outlive its test.
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
        BillingStore.clearPurchasesForTest();
    }

    /**
     * setup() creates, starts and resumes the activity. The controller is kept for tearDown, and
     * the main looper is idled so posted work, such as BillingProcessor's initialization, runs
     * before the test reads the screen.
     */
    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Event names logged since setUp, oldest first.
     */
    private List<String> analytics() {
        List<android.util.Pair<String, android.os.Bundle>> events = FirebaseAnalytics.getInstance(app).getLoggedEventsForTest();
        List<String> names = new ArrayList<>();
        for (android.util.Pair<String, android.os.Bundle> e : events.subList(analyticsBefore, events.size())) names.add(e.first);
        return names;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void goProScreenBuysUnpaidThenAfterARecordedPurchase() {
        assertEquals(GoProActivity.class, UpgradeLogic.getInstance().getUpgradeActivityClass());
        // These extras fill the details text and name the action; the later screen, started
        // without them, hides the details view.
        Intent intent = new Intent(app, GoProActivity.class).putExtra("go_pro_details_text", "Merging needs Pro")
                .putExtra("go_pro_action", "Merge contacts - Automatic");
        GoProActivity activity = start(GoProActivity.class, intent);
        assertEquals("Merging needs Pro", text(activity, R.id.details_textView));
        assertEquals("GET PRO", text(activity, R.id.get_pro_textView));
        assertEquals("Merge all duplicates in one tap", text(activity, R.id.title1));
        for (int id : new int[]{R.id.merge_layout, R.id.backup_layout, R.id.themes_layout}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.get_it_free_textView).getVisibility());

        // The store answers unpaid: no dialog, nothing saved, an error for analytics; nothing restored.
        activity.findViewById(R.id.get_pro_textView).performClick();
        idle();
        // Nothing is owned, so BillingProcessor.purchase ends in onBillingError: no dialog, no
        // saved pro flag, and go_pro_screen_error logged.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(FilesUtils.getBooleanFromPreferences("is_pro_user", false));
        assertFalse(BillingLogic.getInstance().isDiffValueValid());
        assertTrue(analytics().contains("go_pro_screen_error"));
        // Cancel finishes the screen and logs go_pro_screen_user_action.
        activity.findViewById(R.id.cancel_imageView).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(analytics().contains("go_pro_screen_user_action"));

        // After the test's own purchase, Buy thanks the user and the pro checks follow.
        BillingProcessor.recordPurchaseForTest("simpler_pro");
        // The first screen already set the purchase-history-restored flag, so this one does not
        // restore on start. On the click, purchase finds the product missing from its owned set,
        // reloads it from BillingStore, and reports it through onProductPurchased, which the
        // screen answers with Thank you.
        activity = start(GoProActivity.class, new Intent(app, GoProActivity.class));
        assertEquals(View.GONE, activity.findViewById(R.id.details_textView).getVisibility());
        activity.findViewById(R.id.get_pro_textView).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you", shadowOf(dialog).getTitle().toString());
        assertTrue(FilesUtils.getBooleanFromPreferences("is_pro_user", false));
        assertTrue(FilesUtils.getBooleanFromPreferences("recreate_option_menu", false));
        assertTrue(BillingLogic.getInstance().isDiffValueValid());
        // Confirming the thank-you dialog closes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goProScreenRestoresAPurchaseTheStoreHolds() {
        // Recorded before the screen exists, so the processor's first initialization, with the
        // restored flag not yet saved, loads the product and calls onPurchaseHistoryRestored,
        // which the screen shows as a restored dialog.
        BillingProcessor.recordPurchaseForTest("simpler_pro");
        start(GoProActivity.class, new Intent(app, GoProActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Purchase restored successfully", shadowOf(dialog).getTitle().toString());
        assertTrue(BillingLogic.getInstance().isDiffValueValid());
    }

    @Test
    public void subscriptionScreenShowsThePriceSignsInFirstAndEndsUnpaid() {
        AutoBackupSubscriptionActivity activity = start(AutoBackupSubscriptionActivity.class,
                new Intent(app, AutoBackupSubscriptionActivity.class).putExtra(AutoBackupSubscriptionActivity.ARG_CAME_FROM,
                        AutoBackupSubscriptionActivity.CAME_FROM_SWITCH_CLICK));
        assertEquals("$9.99 / yearly", text(activity, R.id.year_price_textView));
        assertEquals("Turn on now", text(activity, R.id.year_textView));

        // Not signed in: sign in first; a sign-out starts nothing, a sign-in runs the purchase, unpaid.
        activity.findViewById(R.id.year_layout).performClick();
        // Without a signed-in user, the year option opens LoginActivity instead of buying.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        EventBus.getDefault().post(new LoginEvent(false));
        idle();
        assertFalse(analytics().contains("purchase_failure"));
        // purchaseEvents stays empty after the failure, so an unpaid purchase posts no
        // AutoBackupPurchaseEvent at all, not one with false.
        EventBus.getDefault().post(new LoginEvent(true));
        idle();
        assertTrue(analytics().contains("purchase_failure"));
        assertFalse(SubscriptionLogic.getInstance().isSubscribedAutoBackup());
        assertTrue(purchaseEvents.isEmpty());

        // Leaving unsubscribed shows the sheet; its subscribe choice starts the purchase again.
        BottomSheetLayout sheet = activity.findViewById(R.id.bottomsheet);
        activity.onBackPressed();
        assertTrue(sheet.isSheetShowing());
        assertFalse(activity.isFinishing());
        // The subscribe choice closes the sheet and, since the user is still signed out, leads to
        // LoginActivity again.
        sheet.findViewById(R.id.subscribe_button).performClick();
        assertFalse(sheet.isSheetShowing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back reopens the sheet, and stay unprotected is the choice that lets the screen finish.
        activity.onBackPressed();
        sheet.findViewById(R.id.stay_unprotected_text_view).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscriptionBoughtThroughTheStoreIsStored() {
        // Owned before the screen starts, so the purchase that follows sign-in succeeds.
        BillingProcessor.recordPurchaseForTest(YEARLY);
        AutoBackupSubscriptionActivity activity = start(AutoBackupSubscriptionActivity.class, new Intent(app, AutoBackupSubscriptionActivity.class));
        activity.findViewById(R.id.year_layout).performClick();
        // As in the previous test, a successful LoginEvent after the click runs the pending
        // purchase, this time for an owned product.
        EventBus.getDefault().post(new LoginEvent(true));
        idle();
        assertTrue(SubscriptionLogic.getInstance().isSubscribedAutoBackup());
        // Exactly one event, with purchased true.
        assertEquals(List.of(true), purchaseEvents);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your Yearly subscription purchase was successful and Auto Backup is now available on your device",
                shadowOf(dialog).getMessage().toString());
        // OK leaves at once: a subscriber gets no stay-unprotected sheet.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Finishing as a subscriber never opens the stay-unprotected sheet.
        assertFalse(((BottomSheetLayout) activity.findViewById(R.id.bottomsheet)).isSheetShowing());
    }
}
