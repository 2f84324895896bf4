/*
 * Drives the app's sign-in and session flows end to end under Robolectric against a local
 * BackendServer, started fresh for each test on a free port. Its address is stored as the base URL
 * for the current environment, so the app's requests reach it. Each test acts through activities,
 * services and WorkManager, then checks both the session the app stored and the server's record of
 * the user. Server replies arrive on other threads, so await alternates idling the main looper
 * with short sleeps until a condition holds. LoginEvent posts are collected through EventBus, and
 * analytics events are counted only past the snapshot taken in setUp.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.milavio.data.SimplerUser;
import com.milavio.events.LoginEvent;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UserManager;
import com.milavio.services.IncreaseScoreCoroutineWorkerKt;
import com.milavio.services.RegisterAnonymousLoginService;
import com.milavio.services.SilentBackupCoroutineWorker;
import com.milavio.thread.JsonCallback;
import com.milavio.thread.JsonUploader;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.ui.activities.LoginActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.activities.ProfileActivity;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.JwtUtils;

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
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import host.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * The Robolectric application, used by every helper for preferences, WorkManager lookups and
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp and stopped in tearDown, so no user or token carries over between
     * tests.
     */
    private BackendServer server;
    /**
     * The isLoggedIn value of each LoginEvent in delivery order; tests read the first entry after
     * registering or the last one after signing out.
     */
    private final List<Boolean> loginEvents = new ArrayList<>();
    /**
     * Number of analytics events already logged when the test starts, so analyticsLogged ignores
     * events from earlier tests or setup.
     */
    private int analyticsBefore;

    /**
     * Receives events only between register in setUp and unregister in tearDown.
     */
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        loginEvents.add(event.isLoggedIn);
    }

    /**
     * The order matters: the server must run before its URL is saved, and WorkManager must be
     * initialised before any code enqueues work. SynchronousExecutor runs enqueued work inline on
     * the calling thread. Clearing the last Google account makes every test start with no Google
     * account signed in.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getBaseUrl then reports the real one.
        server = BackendServer.start(0);
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The key joins "base_url_" with the environment enum's name, so whichever environment
        // PackageLogic reports, its base URL points at this server.
        FilesUtils.saveToPreferences("base_url_" + PackageLogic.getInstance().getEnvironment().name(), server.getBaseUrl());
        EventBus.getDefault().register(this);
        GoogleSignIn.setLastSignedInAccountForTest(null);
        // Taken after the WorkManager and EventBus setup, so only events from the test body are
        // past this index.
        analyticsBefore = FirebaseAnalytics.getInstance(app).getLoggedEventsForTest().size();
    }

    /**
     * Unregistering stops this instance from collecting events after the test ends; stopping the
     * server frees its port.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /** Lets the main looper run until the condition holds (replies arrive from the server's thread). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Deadline of 15 seconds; at about 10 ms a round, that is roughly 1500 checks before the
        // AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs main-thread callbacks, such as those posted when a server reply arrives, before
            // the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs work posted by the reply that satisfied the condition, so the caller's
        // assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when at least one work item with the tag has not reached a finished state (succeeded,
     * failed or cancelled), meaning it is still pending.
     */
    private boolean silentBackupScheduled(String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get().stream().anyMatch(w -> !w.getState().isFinished());
    }

    /**
     * Shortcut to the UserManager singleton, which holds the current session.
     */
    private static UserManager session() {
        return UserManager.Companion.getInstance();
    }

    /**
     * Searches only the events logged since setUp; for example, with 3 events before the test and
     * 5 now, only the last 2 are searched.
     */
    private boolean analyticsLogged(String name) {
        List<android.util.Pair<String, android.os.Bundle>> events = FirebaseAnalytics.getInstance(app).getLoggedEventsForTest();
        return events.subList(analyticsBefore, events.size()).stream().anyMatch(e -> e.first.equals(name));
    }

    /**
     * Launches the launcher activity, skips past any other services it started until the
     * registration service's intent appears, and runs that service with start id 1. It then polls
     * up to 1500 × 10 ms for the service to stop itself, and asserts that a token and terms
     * version 1 were stored. Tests that need a signed-in anonymous user call this first.
     */
    private void registerAnonymously() throws Exception {
        Robolectric.buildActivity(BaseAppLauncherActivity.class).setup();
        Intent serviceIntent;
        do {
            // Precondition: the launcher must have started RegisterAnonymousLoginService; earlier
            // started services are taken off the queue and ignored.
            serviceIntent = shadowOf(app).getNextStartedService();
        } while (!serviceIntent.getComponent().getClassName().equals(RegisterAnonymousLoginService.class.getName()));
        // Start flags 0 and start id 1; get() returns the service instance so its stopped-by-self
        // state can be polled.
        RegisterAnonymousLoginService service = Robolectric.buildIntentService(RegisterAnonymousLoginService.class, serviceIntent).create().startCommand(0, 1).get();
        // The service stops only once the session and the accepted terms are stored.
        for (int i = 0; i < 1500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(session().hasToken());
        assertEquals(1, FilesUtils.getIntFromPreferences("terms_version", -1));
        // Runs main-thread work the service posted before callers read the session or loginEvents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the server's record of the anonymous user: registration type 0, the push token equal
     * to the one saved locally, terms version 1 and opt-in true. Also checks that the token is not
     * a social one and that the completion event and a logged-in event were emitted.
     */
    @Test
    public void freshInstallRegistersAnonymouslyAndAcceptsTheTerms() throws Exception {
        registerAnonymously();
        BackendServer.User user = server.getUserByToken(session().getToken());
        assertNotNull(user);
        assertEquals(0, user.registrationType);
        assertEquals(FilesUtils.getStringFromPreferences("fcmToken", null), user.fcmToken);
        assertEquals(1, user.termsVersion);
        assertEquals(Boolean.TRUE, user.optIn);
        assertFalse(JwtUtils.Companion.isSocialUser(session().getToken()));
        assertTrue(analyticsLogged("anonymous_login_completed"));
        assertEquals(Boolean.TRUE, loginEvents.get(0));
        // With a session the launcher registers no more.
        Robolectric.buildActivity(BaseAppLauncherActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anonymousRegistrationFailuresAreReported() throws Exception {
        // A blank push token sends nothing; a server that is gone is a transport failure (-10).
        Intent intent = new Intent(app, RegisterAnonymousLoginService.class).putExtra("fcmToken", " ");
        // Start id 1. No callback signals the end of this run, so a fixed wait follows before
        // checking that no user was created.
        Robolectric.buildIntentService(RegisterAnonymousLoginService.class, intent).create().startCommand(0, 1);
        Thread.sleep(300);
        assertTrue(server.getUsers().isEmpty());
        // With the server gone, the next request fails in transport rather than being answered.
        server.stop();
        intent.putExtra("fcmToken", "push-token");
        // The same intent is reused with a non-blank token and start id 2.
        Robolectric.buildIntentService(RegisterAnonymousLoginService.class, intent).create().startCommand(0, 2);
        await(() -> analyticsLogged("anonymous_login_failed"));
        // The failed request left no session behind.
        assertFalse(session().hasToken());
    }

    @Test
    public void googleSignInLogsInUpgradesTheDeviceUserAndSignsOut() throws Exception {
        registerAnonymously();
        BackendServer.User anonymous = server.getUserByToken(session().getToken());
        // Opt-out written before the login, so the server should later receive optIn false and no
        // recurring backup should be scheduled.
        OptOutLogic.getInstance().writeOptInPref(false);

        Intent intent = new Intent(app, LoginActivity.class).putExtra("screen_title", "Login").putExtra("screen_subtitle", "Get more")
                .putExtra("came_from", "test").putExtra("launched_from_app_flow", true);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        LoginActivity activity = controller.get();
        // The subtitle comes from the "screen_subtitle" extra.
        assertEquals("Get more", ((TextView) activity.findViewById(R.id.subtitle_text_view)).getText().toString());

        // No account can be picked until one is signed in: an error, and no request.
        activity.findViewById(R.id.google_login_button).performClick();
        // The click starts the picker for a result; returning RESULT_OK with an empty intent while
        // no account is signed in must produce the toast.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("Google sign-in is not available", ShadowToast.getTextOfLatestToast());

        // From now on a signed-in account with an id token and an auth code is available, so the
        // second pick can proceed.
        GoogleSignIn.setLastSignedInAccountForTest(new GoogleSignInAccount("g1", "google-id-token", "auth-code", "ann@example.com", "Ann", null));
        activity.findViewById(R.id.google_login_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        await(activity::isFinishing);

        // The activity finishes with RESULT_LOGGED_IN for its caller.
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(activity).getResultCode());
        BackendServer.User user = server.getUserByToken(session().getToken());
        // The token now maps to a record equal to the anonymous one, so the device user is
        // upgraded in place and no second user is created.
        assertEquals(anonymous, user);
        // Registration type 2 here, against 0 for anonymous and 1 for Facebook in the other tests.
        assertEquals(2, user.registrationType);
        assertEquals("auth-code", user.authCode);
        assertTrue(JwtUtils.Companion.isSocialUser(session().getToken()));
        assertTrue(session().isSocialUser());
        // The opt-in value reaches the server asynchronously after login, so the test waits for
        // it.
        await(() -> Boolean.FALSE.equals(user.optIn));
        assertFalse(silentBackupScheduled(SilentBackupCoroutineWorker.TAG_RECURRING_RUN));

        // The profile shows the user and signs out.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.name_text_view)).getText().toString());
        profile.findViewById(R.id.sign_out_button).performClick();
        // Signing out clears the session user and the Google account, and posts a logged-out
        // event.
        assertNull(session().getUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertEquals(Boolean.FALSE, loginEvents.get(loginEvents.size() - 1));
        // Without a session a newly opened profile finishes at once.
        assertTrue(Robolectric.buildActivity(ProfileActivity.class).setup().get().isFinishing());
    }

    @Test
    public void facebookSignInAfterThePrivacyDialogAndItsFailures() throws Exception {
        // The subtitle is given as a string resource id, and the came_from extra names the screen
        // that asked for the login.
        LoginBottomSheetActivity sheet = Robolectric.buildActivity(LoginBottomSheetActivity.class,
                new Intent(app, LoginBottomSheetActivity.class).putExtra("extra_subtitle_text_res_id", R.string.Login)
                        .putExtra("extra_came_from", "change_theme_color")).setup().get();
        assertEquals(app.getString(R.string.Login), ((TextView) sheet.findViewById(R.id.subtitle_text_view)).getText().toString());

        // A cancelled Facebook login reports the generic error; nothing is saved, the button is back.
        LoginManager.setNextLoginForTest(null);
        clickFacebookAndContinue(sheet);
        await(() -> app.getString(R.string.Something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(session().getUser());
        // Lets the button and progress fades run for a second before their alpha values are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The login button is fully shown again and the progress layout hidden, so the user can
        // retry.
        assertEquals(1f, sheet.findViewById(R.id.facebook_login_button).getAlpha(), 0f);
        assertEquals(0f, sheet.findViewById(R.id.progress_layout).getAlpha(), 0f);

        LoginManager.setNextLoginForTest(new AccessToken("fb-token", "fb1"));
        clickFacebookAndContinue(sheet);
        await(sheet::isFinishing);
        BackendServer.User user = server.getUserByToken(session().getToken());
        assertEquals(1, user.registrationType);
        assertEquals("fb-token", user.socialToken);
        // No opt-out was written in this test, so the server is told opt-in.
        await(() -> Boolean.TRUE.equals(user.optIn));
        // A one-off backup run is scheduled after this login, while the Google test with opt-out
        // checks that no recurring run is pending.
        assertTrue(silentBackupScheduled(SilentBackupCoroutineWorker.TAG_SINGLE_RUN));
        assertTrue(FilesUtils.getBooleanFromPreferences("scoreSent", false));

        // signOut clears the token, leaves no recurring backup pending and resets scoreSent.
        session().signOut();
        assertNull(session().getToken());
        assertFalse(silentBackupScheduled(SilentBackupCoroutineWorker.TAG_RECURRING_RUN));
        assertFalse(FilesUtils.getBooleanFromPreferences("scoreSent", false));
    }

    /**
     * Precondition: the login button click shows the privacy dialog as the latest dialog; its
     * continue button must close it.
     */
    private static void clickFacebookAndContinue(Activity activity) {
        activity.findViewById(R.id.facebook_login_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.continue_button).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The field is looked up inside the form view because the sign-up and sign-in forms reuse the
     * same field ids, as with email_edit_text under both forms.
     */
    private static void fill(Activity activity, int formId, int fieldId, String text) {
        ((EditText) activity.findViewById(formId).findViewById(fieldId)).setText(text);
    }

    /**
     * Reads the error text of one form only, for the same reason as fill.
     */
    private static String errorOf(Activity activity, int formId) {
        return ((TextView) activity.findViewById(formId).findViewById(R.id.error_text_view)).getText().toString();
    }

    @Test
    public void emailSignUpSignInAndPasswordResetWithTheirChecks() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.switch_email_mode).performClick();
        int form = R.id.sign_up_view;
        Button signUp = activity.findViewById(form).findViewById(R.id.button);
        fill(activity, form, R.id.name_edit_text, "Bob");
        fill(activity, form, R.id.email_edit_text, "bob@example");
        fill(activity, form, R.id.password_edit_text, "abc");
        // The button is enabled once the fields have text; validation happens on click, in this
        // order: terms box (toast), email format (error text), then password length.
        assertTrue(signUp.isEnabled());
        signUp.performClick();
        assertEquals(app.getString(R.string.please_accept_terms_of_service_and_privacy_policy), ShadowToast.getTextOfLatestToast());
        activity.findViewById(form).findViewById(R.id.privacy_checkbox).performClick();
        signUp.performClick();
        assertEquals(app.getString(R.string.Please_enter_valid_email_address), errorOf(activity, form));
        fill(activity, form, R.id.email_edit_text, "bob@example.com");
        signUp.performClick();
        // "abc" has 3 characters, under the 6 the message asks for; "secret1" below has 7.
        assertEquals(app.getString(R.string.Password_length_should_be_at_least_6_characters), errorOf(activity, form));
        fill(activity, form, R.id.password_edit_text, "secret1");
        // "Share data" unticked: the server is told opt-out and no backup is scheduled.
        activity.findViewById(form).findViewById(R.id.share_checkbox).performClick();
        signUp.performClick();
        await(activity::isFinishing);
        BackendServer.User bob = server.getUserByToken(session().getToken());
        assertEquals("Bob", bob.name);
        assertEquals("bob@example.com", session().getUser().getEmail());
        // Opt-in arrives after sign-up completes, so the test waits for a value before checking
        // it.
        await(() -> bob.optIn != null);
        assertEquals(Boolean.FALSE, bob.optIn);
        assertFalse(silentBackupScheduled(SilentBackupCoroutineWorker.TAG_RECURRING_RUN));

        // The same address again is refused with the server's message.
        session().signOut();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.switch_email_mode).performClick();
        fill(activity, form, R.id.name_edit_text, "Bob");
        fill(activity, form, R.id.email_edit_text, "bob@example.com");
        fill(activity, form, R.id.password_edit_text, "secret1");
        activity.findViewById(form).findViewById(R.id.privacy_checkbox).performClick();
        activity.findViewById(form).findViewById(R.id.button).performClick();
        // A copy is made because the lambda needs an effectively final variable while activity is
        // reassigned.
        LoginActivity signUpAgain = activity;
        await(() -> errorOf(signUpAgain, R.id.sign_up_view).contains("already registered"));

        // Sign-in: a wrong password is refused, the right one signs in (sharing unticked: opt-out).
        form = R.id.sign_in_view;
        fill(activity, form, R.id.email_edit_text, "bob@example.com");
        fill(activity, form, R.id.password_edit_text, "wrong12");
        activity.findViewById(form).findViewById(R.id.privacy_checkbox).performClick();
        activity.findViewById(form).findViewById(R.id.share_checkbox).performClick();
        // Clears the value stored by sign-up, so the later wait sees the value sent by this
        // sign-in.
        bob.optIn = null;
        activity.findViewById(form).findViewById(R.id.button).performClick();
        LoginActivity signIn = activity;
        // The server's error message is shown verbatim in the sign-in form.
        await(() -> "Wrong password".equals(errorOf(signIn, R.id.sign_in_view)));
        fill(activity, form, R.id.password_edit_text, "secret1");
        activity.findViewById(form).findViewById(R.id.button).performClick();
        await(signIn::isFinishing);
        assertEquals("bob@example.com", session().getUser().getEmail());
        await(() -> bob.optIn != null);
        assertEquals(Boolean.FALSE, bob.optIn);

        // Password reset (the terms box, faded out, is not asked for): the button is ready for the
        // address typed before the switch; an unknown address is refused, a known one reaches the server.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // form is still the sign-in view; the address is typed before switching to reset mode.
        fill(activity, form, R.id.email_edit_text, "nobody@example.com");
        activity.findViewById(form).findViewById(R.id.signin_forgot_password).performClick();
        // Lets the one-second switch to reset mode finish before the button state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(activity.findViewById(form).findViewById(R.id.button).isEnabled());
        activity.findViewById(form).findViewById(R.id.button).performClick();
        LoginActivity reset = activity;
        await(() -> errorOf(reset, R.id.sign_in_view).contains("No account"));
        fill(activity, form, R.id.email_edit_text, "bob@example.com");
        activity.findViewById(form).findViewById(R.id.button).performClick();
        // The only user on the server is the one signed up earlier; its reset counter reaches 1.
        await(() -> server.getUsers().get(0).passwordResets == 1);
    }

    @Test
    public void jsonUploadReportsAnErrorReplyThatIsNotJson() throws Exception {
        // A bare server that answers every path with 502 and no body (length -1), so the reply is
        // not JSON.
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        plain.start();
        // Array and latch let the anonymous callback hand back its result; either callback counts
        // the latch down.
        final String[] failure = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        new JsonUploader().uploadJson(JsonUploader.TYPE_POST, "http://localhost:" + plain.getAddress().getPort() + "/api/v1/users/login", "{}",
                new JsonCallback.OnJsonCallbackListener() {
                    @Override
                    public void onSuccess(String json) {
                        done.countDown();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        failure[0] = errorCode + " " + errorMessage;
                        done.countDown();
                    }
                });
        // The finally block stops the server even if the wait fails or times out.
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            plain.stop(0);
        }
        // The HTTP status is passed on as the error code, and the message falls back to the
        // generic string resource.
        assertEquals("502 " + app.getString(R.string.Something_went_wrong), failure[0]);
    }

    @Test
    public void legacyUserIsConvertedOrSignedOut() throws Exception {
        // The server accepts this token as a legacy one, linked to the same email as the saved
        // user.
        server.addLegacyToken("old-token", 0, "old@example.com");
        SimplerUser legacy = new SimplerUser(app, "Old", "old@example.com", 0, "old@example.com");
        legacy.setToken("old-token");
        FilesUtils.saveSimplerUser(legacy);
        // Reading the session picks up the saved file; the next check shows the file is gone after
        // that read.
        assertEquals("old@example.com", session().getUser().getEmail());
        assertNull(FilesUtils.loadSimplerUserFromFile());
        // The token exchange happens in the background, so the test waits for the token to change.
        await(() -> !"old-token".equals(session().getToken()));
        assertEquals("old@example.com", server.getUserByToken(session().getToken()).email);

        // A token the server does not know is kept as the push token, and the session ends.
        session().signOut();
        legacy.setToken("unknown-token");
        FilesUtils.saveSimplerUser(legacy);
        // The user is readable until the server rejects the token, then the session is cleared.
        assertNotNull(session().getUser());
        await(() -> session().getUser() == null);
        assertEquals("unknown-token", FilesUtils.getStringFromPreferences("fcmToken", null));
    }

    @Test
    public void olderInstallAcceptsTheNewTermsOnTheServer() throws Exception {
        registerAnonymously();
        // Removes the local terms version stored by registration, so the launcher treats the terms
        // as not yet accepted.
        FilesUtils.saveToPreferences("terms_version", (Integer) null);
        PackageLogic.getInstance().setFirstRunDone();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A last update time after the first install time marks the install as updated; here it is
        // 1000 ms later.
        info.lastUpdateTime = info.firstInstallTime + 1000;
        BackendServer.User user = server.getUserByToken(session().getToken());
        // The server record also shows older terms before the dialog is answered.
        user.termsVersion = 0;

        BaseAppLauncherActivity launcher = Robolectric.buildActivity(BaseAppLauncherActivity.class).setup().get();
        // The launcher stays open while the terms dialog waits for an answer.
        assertFalse(launcher.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_ok).performClick();
        await(launcher::isFinishing);
        assertEquals(1, user.termsVersion);
        assertEquals(1, FilesUtils.getIntFromPreferences("terms_version", -1));
    }

    @Test
    public void scoreWorkerRecordsScoreSentOnlyWhenTheServerAnswers() throws Exception {
        // Initialises the test WorkManager again with inline execution before the worker is
        // started.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Without a session the server refuses: a failure is logged, scoreSent stays unset.
        IncreaseScoreCoroutineWorkerKt.startIncreaseScoreCoroutineWorker(app);
        await(() -> analyticsLogged("increase_score_failed"));
        assertFalse(FilesUtils.getBooleanFromPreferences("scoreSent", false));

        registerAnonymously();
        // Clears scoreSent so the wait below depends on this worker run alone.
        FilesUtils.saveToPreferences("scoreSent", (Boolean) null);
        IncreaseScoreCoroutineWorkerKt.startIncreaseScoreCoroutineWorker(app);
        await(() -> FilesUtils.getBooleanFromPreferences("scoreSent", false));
        // The server counts one increase for this user under the key "0".
        assertEquals(Integer.valueOf(1), server.getUserByToken(session().getToken()).scores.get("0"));
        // The worker's tag is its class name, as WorkManager tags work; the wait ends when every
        // run has SUCCEEDED.
        await(() -> WorkManager.getInstance(app).getWorkInfosByTag(
                "com.milavio.services.IncreaseScoreCoroutineWorker").get().stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
    }
}
