/*
 * Drives the home screen under Robolectric on a fixed 360 by 1000 dp screen. It covers launch
 * routing, the navigation drawer's sections, the profile header, the Pro button, shared group
 * links and the environment selector. openHome marks the first run done, grants the contacts
 * permissions, runs the launcher activity and starts the home from the intent the launcher fired.
 * When a link is given, that intent becomes a VIEW intent. Drawer rows are clicked by opening the
 * drawer, advancing the looper's clock and clicking the row's view holder. Each nextStarted call
 * takes one intent off the application's queue of started activities, so calls must match the
 * order of starts.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.milavio.data.SimplerUser;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.events.LoginEvent;
import com.milavio.features.environment_selector.Environment;
import com.milavio.features.environment_selector.EnvironmentSelector;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.AppPermissionsActivity;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.GoProActivity;
import com.milavio.ui.activities.LoginActivity;
import com.milavio.ui.activities.ProfileActivity;
import com.milavio.ui.activities.SettingsActivity;
import com.milavio.ui.fragments.HomeFragment;
import com.milavio.ui.fragments.backup.BackupFragment;
import com.milavio.ui.fragments.filters.FiltersContainerFragment;
import com.milavio.ui.fragments.groups.FollowGroupDialogFragment;
import com.milavio.ui.fragments.groups.GroupsFragment;
import com.milavio.ui.fragments.merge.MergeFragment;
import com.milavio.utils.FilesUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import host.BillingStore;

/**
 * The tall screen lets all seven drawer rows be laid out, so a view holder exists for every
 * position clicked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostParts.register();
        // Every test starts unpaid unless it records a purchase itself.
        BillingStore.clearPurchasesForTest();
    }

    private static void idle(long millis) {
        // Advances the looper's clock by the given time, running every post that falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The home as the launcher opens it after the tour, with the contacts permission. */
    private ContactsAppActivity openHome() {
        return openHome(null);
    }

    /** The same, opened by the link (VIEW) when link is not null. */
    private ContactsAppActivity openHome(String link) {
        PackageLogic.getInstance().setFirstRunDone();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The launcher decides which activity comes next. The assertion below checks that it chose
        // the home.
        Robolectric.buildActivity(BaseAppLauncherActivity.class).setup();
        Intent home = nextStarted();
        assertEquals(ContactsAppActivity.class.getName(), home.getComponent().getClassName());
        if (link != null) home.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        ActivityController<ContactsAppActivity> controller = Robolectric.buildActivity(ContactsAppActivity.class, home).setup();
        // Lets the posts made during the home's start-up run.
        idle(100);
        return controller.get();
    }

    private static void clickRow(ContactsAppActivity home, int position) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Opening the drawer is animated. Without this wait the row may not be laid out, and
        // findViewHolderForAdapterPosition would return null.
        idle(500);
        RecyclerView rows = home.findViewById(R.id.navigation_view).findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(300);
    }

    private static Fragment shown(ContactsAppActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void homeAfterTheTourShowsTheDrawerAndEachRowOpensItsSection() {
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, "Family");
        app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
        // A group marked deleted is neither listed nor found by its title.
        group.put(ContactsContract.Groups.TITLE, "Old friends");
        // The second group is inserted with the deleted flag set.
        group.put(ContactsContract.Groups.DELETED, 1);
        app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
        assertNull(GroupsLogic.getInstance().findGroupByTitle("Old friends"));

        ContactsAppActivity home = openHome();
        assertFalse(home.isFinishing());
        RecyclerView rows = home.findViewById(R.id.recycler_view);
        // The seven rows are positions 0 to 6, clicked in turn below.
        assertEquals(7, rows.getAdapter().getItemCount());
        // No user is signed in, so the header asks the user to log in.
        assertEquals("Tap to Login", ((TextView) home.findViewById(R.id.name)).getText().toString());
        assertTrue(shown(home) instanceof HomeFragment);

        clickRow(home, 1);
        assertTrue(shown(home) instanceof GroupsFragment);
        assertEquals("Groups", home.getSupportActionBar().getTitle());
        RecyclerView groups = shown(home).getView().findViewById(R.id.recycler_view);
        // Only Family is listed, because the deleted group is left out.
        assertEquals(1, groups.getAdapter().getItemCount());

        clickRow(home, 2);
        assertTrue(shown(home) instanceof MergeFragment);
        clickRow(home, 3);
        assertTrue(shown(home) instanceof BackupFragment);
        clickRow(home, 4);
        assertTrue(shown(home) instanceof FiltersContainerFragment);
        assertEquals("Filters", home.getSupportActionBar().getTitle());

        clickRow(home, 5);
        // Row 5 opens a dialog, not a section.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        clickRow(home, 6);
        // Row 6 starts Settings for a result, not inside the container.
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Back returns to the Home section, and Back on Home keeps the home open.
        home.onBackPressed();
        idle(100);
        // The Home section shows no action bar title.
        assertNull(home.getSupportActionBar().getTitle());
        assertTrue(shown(home) instanceof HomeFragment);
        home.onBackPressed();
        assertFalse(home.isFinishing());
    }

    @Test
    public void laterStartsOpenTheHomeAtOnceAndItsGatesHoldWithoutThePermission() {
        // Unlike openHome, this test grants no permissions, so the home finishes and starts the
        // permissions screen.
        PackageLogic.getInstance().setFirstRunDone();
        Robolectric.buildActivity(BaseAppLauncherActivity.class).setup();
        Intent home = nextStarted();
        ContactsAppActivity activity = Robolectric.buildActivity(ContactsAppActivity.class, home).setup().get();
        assertTrue(activity.isFinishing());
        Intent permissions = nextStarted();
        assertEquals(AppPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        assertEquals(1, permissions.getIntExtra(AppPermissionsActivity.ARG_LAUNCH_MODE, 0));
    }

    @Test
    public void profileHeaderProButtonResultsAndStopBackupDialog() {
        // The anonymous session that every start registers is no sign-in.
        SimplerUser anonymous = new SimplerUser(app, null, null, 0, null);
        // The stored user has a token but no name or email, and the header still shows the login
        // prompt.
        anonymous.setToken("anonymous-token");
        UserManager.Companion.getInstance().saveUser(anonymous);
        ContactsAppActivity home = openHome();

        assertEquals("Tap to Login", ((TextView) home.findViewById(R.id.name)).getText().toString());
        home.findViewById(R.id.profile_view).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        UserManager.Companion.getInstance().saveUser(new SimplerUser(app, "Ada Lovelace", "ada@example.com", 1, "u1"));
        // The header is checked right after the post, without idling, so the refresh must happen
        // within the post.
        EventBus.getDefault().post(new LoginEvent(true));
        assertEquals("Ada Lovelace", ((TextView) home.findViewById(R.id.name)).getText().toString());
        assertEquals("ada@example.com", ((TextView) home.findViewById(R.id.email)).getText().toString());
        home.findViewById(R.id.profile_view).performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.findViewById(R.id.pro_button).performClick();
        assertEquals(GoProActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Groups made or removed elsewhere reach the visible Groups section.
        clickRow(home, 1);
        GroupsFragment groups = (GroupsFragment) shown(home);
        GroupMetaData made = GroupsLogic.getInstance().createGroup("Work");
        // The first result adds the saved group to the list. The second result, carrying the same
        // group, removes it again, as the counts 1 and then 0 show.
        shadowOf(home).callOnActivityResult(530, 621, new Intent().putExtra("arg_saved_group", made));
        RecyclerView list = groups.getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(home).callOnActivityResult(531, 623, new Intent().putExtra("arg_saved_group", made));
        assertEquals(0, list.getAdapter().getItemCount());

        // While a backup runs, Back asks whether to stop it.
        home.enableUserTouch(false);
        home.onBackPressed();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(stop.isShowing());
        stop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Touch is turned back on once the stop dialog has been dismissed with its negative
        // button.
        home.enableUserTouch(true);
    }

    @Test
    public void proButtonHidesForAPayingUser() {
        BillingProcessor.recordPurchaseForTest("simpler_pro");
        // Pressing the Go Pro button makes the app take up the recorded purchase before the home
        // opens.
        Robolectric.buildActivity(GoProActivity.class).setup().get().findViewById(R.id.get_pro_textView).performClick();
        idle(100);
        ContactsAppActivity home = openHome();
        assertFalse(home.findViewById(R.id.pro_button).isShown());
    }

    @Test
    public void followingASharedGroupLinkAsksForSignInThenAddsTheGroup() throws Exception {
        ContactsAppActivity home = openHome("https://example.org/?group_name=Hiking&group_id=7");
        FollowGroupDialogFragment dialog = null;
        // Polls up to 100 times, sleeping and advancing the clock by 20 ms each time, because the
        // follow dialog appears only after the link has been handled.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            idle(20);
            dialog = (FollowGroupDialogFragment) home.getSupportFragmentManager()
                    .findFragmentByTag(FollowGroupDialogFragment.class.getSimpleName());
        }
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.Follow_group_s, "Hiking"), ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        dialog.getView().findViewById(R.id.follow_button).performClick();
        // Following the group while signed out starts the login screen for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        UserManager.Companion.getInstance().saveUser(new SimplerUser(app, "Ada Lovelace", "ada@example.com", 1, "u1"));
        // Feeding back a successful login result lets the pending follow continue and add the
        // group.
        shadowOf(home).callOnActivityResult(ContactsAppActivity.LOGIN_ACTIVITY_REQ_CODE, LoginActivity.RESULT_LOGGED_IN, null);
        idle(100);
        assertNotNull(GroupsLogic.getInstance().findGroupByTitle("Hiking"));
    }

    @Test
    public void environmentSelectorStoresTheChoiceAndOpensTheHome() {
        // Stores the stage base URL in preferences, which the selector is expected to take up when
        // stage is chosen.
        FilesUtils.saveToPreferences("base_url_STAGE", "http://localhost:9999/");
        EnvironmentSelector selector = Robolectric.buildActivity(EnvironmentSelector.class).setup().get();
        selector.findViewById(R.id.stage_container).performClick();
        assertEquals(Environment.STAGE, PackageLogic.getInstance().getEnvironment());
        assertEquals("http://localhost:9999/", PackageLogic.getInstance().getBaseUrl());
        assertEquals(ContactsAppActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(selector.isFinishing());
    }
}
