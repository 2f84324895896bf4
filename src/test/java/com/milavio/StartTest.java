/*
 * Robolectric tests of the app's start-up paths. They check that the launcher sends a first run to
 * the tour and a missed-calls start to the call log, that the tour leads through a privacy dialog
 * to the permissions screen, that permission groups are asked one at a time before first-run state
 * clears and the launcher reopens, and that each promotion type shows its text and opens a store
 * page. Every test builds a real activity and checks where it went by reading the application's
 * queue of started intents.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.milavio.logic.PackageLogic;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.ui.activities.DownloadSimplerContactsActivity;
import com.milavio.ui.activities.OnBoardingActivity;
import com.milavio.ui.activities.OnBoardingPermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes and returns the oldest started intent not yet read, or null if there is none. Each
     * call therefore sees a later start than the one before.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Advances the main looper's clock by the given time, running every task that falls due in
     * that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherOnFirstRunOpensTheTour() {
        // No first-run flag is cleared beforehand, so the launcher is expected to finish at once
        // and hand off to the tour.
        BaseAppLauncherActivity launcher = Robolectric.buildActivity(BaseAppLauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void launcherFromMissedCallsNotificationOpensTheCallLog() {
        // The missed-calls extra is expected to route straight to a view of the system call log
        // instead of any tour.
        Intent intent = new Intent(app, BaseAppLauncherActivity.class).putExtra(BaseAppLauncherActivity.EXTRA_OPEN_MISSED_CALLS, true);
        Robolectric.buildActivity(BaseAppLauncherActivity.class, intent).setup();
        Intent started = nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(android.provider.CallLog.Calls.CONTENT_URI, started.getData());
    }

    @Test
    public void tourShowsTheContactsPagesAndGetStartedLeadsThroughThePrivacyAlert() {
        OnBoardingActivity activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        // The title is read only after three seconds of idle time, and it is expected to match the
        // unknown-callers string.
        idle(3000);
        TextView title = pager.findViewById(R.id.title);
        assertEquals(activity.getString(R.string.identify_unknown_callers), title.getText().toString());

        TextView terms = activity.findViewById(R.id.terms_textView);
        Spanned text = (Spanned) terms.getText();
        // The terms text must carry exactly two clickable links.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);

        Button getStarted = activity.findViewById(R.id.button);
        assertTrue(getStarted.isClickable());
        getStarted.performClick();
        // A short idle lets the dialog opened by the click be shown before it is read.
        idle(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Continuing must close the dialog, start the permissions screen and finish the tour, all
        // checked below.
        dialog.findViewById(R.id.continue_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(OnBoardingPermissionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAreAskedOneGroupAtATimeThenTheAppStarts() {
        OnBoardingPermissionsActivity activity = Robolectric.buildActivity(OnBoardingPermissionsActivity.class).setup().get();
        // Setup alone makes the screen request its first group. `getLastRequestedPermission` reads
        // the most recent request.
        String[] contacts = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(contacts).contains(Manifest.permission.READ_CONTACTS));

        // Denied: the same group is asked again on the button.
        activity.onRequestPermissionsResult(411, contacts, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        activity.findViewById(R.id.button).performClick();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_CONTACTS));

        // Zero equals `PERMISSION_GRANTED`, so an all-zero array passes the group. The phone group
        // is then requested, and first-run state is still set between groups.
        activity.onRequestPermissionsResult(411, contacts, new int[]{0, 0, 0});
        String[] phone = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(phone).contains(Manifest.permission.CALL_PHONE));
        assertTrue(PackageLogic.getInstance().isFirstRun());

        // `new int[phone.length]` is all zeros, so every phone permission counts as granted. This
        // last group clears first-run state and reopens the launcher.
        activity.onRequestPermissionsResult(411, phone, new int[phone.length]);
        assertFalse(PackageLogic.getInstance().isFirstRun());
        assertEquals(BaseAppLauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void companionPromotionShowsEachTypeAndOpensTheOtherAppsStorePage() {
        // Each enum value gets a fresh activity, and each `nextStarted` call takes only that
        // pass's store intent.
        for (DownloadSimplerContactsActivity.AppDownloadType type : DownloadSimplerContactsActivity.AppDownloadType.values()) {
            Intent intent = new Intent(app, DownloadSimplerContactsActivity.class).putExtra("app_promote_type", type);
            DownloadSimplerContactsActivity activity = Robolectric.buildActivity(DownloadSimplerContactsActivity.class, intent).setup().get();
            String text = ((TextView) activity.findViewById(R.id.thank_you_text_view)).getText().toString();
            String target = type == DownloadSimplerContactsActivity.AppDownloadType.BACKUP ? "Easy Backup" : "Simpler Contacts";
            // The message argument is the actual text, so a failure shows what was displayed.
            assertTrue(text, text.startsWith("Thanks for downloading Simpler Contacts") && text.endsWith("download " + target + " from Google Play"));

            activity.findViewById(R.id.download_layout).performClick();
            Intent store = nextStarted();
            assertNotNull(store);
            String expected = type == DownloadSimplerContactsActivity.AppDownloadType.BACKUP ? "com.milavio.backup" : "com.milavio.contacts";
            // The store link uses the market scheme with the promoted app's package, and the click
            // also finishes the promotion.
            assertEquals("market://details?id=" + expected, store.getDataString());
            assertTrue(activity.isFinishing());
        }
    }
}
