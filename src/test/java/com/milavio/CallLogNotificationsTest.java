/*
 * Tests the call-log side of the app under Robolectric: missed-call and other notifications, the
 * receiver that their taps and actions go through, and caller-ID lookups against a local
 * BackendServer. They also cover the details screen, the caller-ID onboarding card, banner quotas
 * and some analytics. setUp resets singletons by reflection, points the app at the local server
 * through the base_url preference, registers on the EventBus and sets the US locale that the
 * English texts depend on. Calls are inserted straight into the call-log provider, and
 * notifications are read from the shadow NotificationManager by id. Caller-ID names appear only
 * after signIn.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.milavio.data.SimplerUser;
import com.milavio.data.callerid.Caller;
import com.milavio.data.calllog.GroupedCallLogs;
import com.milavio.events.CallLogCallerIdBoardingEvent;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.LoginLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UserManager;
import com.milavio.logic.kotlin.CallerIdBannerManager;
import com.milavio.logic.kotlin.DefaultDialerManager;
import com.milavio.logic.kotlin.NotificationsAccessBannerManager;
import com.milavio.receivers.CallLogTest;
import com.milavio.receivers.MissedCallsNotificationClickReceiver;
import com.milavio.services.CallLogService;
import com.milavio.services.MissedCallNotificationListenerService;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.ui.activities.CallLogDetailsActivity;
import com.milavio.ui.activities.LoginActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.activities.SelectContactActivity;
import com.milavio.ui.views.CallLogBoardingView;
import com.milavio.ui.views.CallLogDetailsView;
import com.milavio.ui.views.ContactDataView;
import com.milavio.utils.AnalyticsUtilsNew;
import com.milavio.utils.ContactsToDisplayAnalytics;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.TestAddressBookCallerId;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import host.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CallLogNotificationsTest {

    /**
     * Robolectric's application; the resolver, the notification manager and the permission grants
     * all belong to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;
    private NotificationManager manager;
    /**
     * A new server per test: started in setUp and stopped in tearDown.
     */
    private BackendServer server;
    /**
     * Collects the events delivered to onBoardingEvent; the onboarding-card test expects exactly
     * one after its second button click.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onBoardingEvent(CallLogCallerIdBoardingEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        HostParts.register();
        resolver = app.getContentResolver();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // Process-wide singletons: each test starts with fresh ones.
        NotificationsLogic.getInstance().killLogic();
        reset(ContactsLogic.class, "instance", null);
        reset(CallerIdLogic.class, "instance", null);
        reset(CallLogService.class, "instance", null);
        server = BackendServer.start(0);
        // The key is "base_url_" plus the environment's enum name; it holds this test's server
        // address.
        FilesUtils.saveToPreferences("base_url_" + PackageLogic.getInstance().getEnvironment().name(), server.getBaseUrl());
        // Registered per test and unregistered in tearDown, so the bus never keeps a test instance
        // that has finished.
        EventBus.getDefault().register(this);
        // The notification texts asserted below are the English ones; the localization test
        // changes the default locale, and tearDown puts US back.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
        Locale.setDefault(Locale.US);
    }

    /**
     * Sets a static field by reflection: setAccessible opens private fields, and the null receiver
     * passed to set is valid only for static fields. A renamed field throws NoSuchFieldException,
     * failing setUp or the test.
     */
    private static void reset(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Advances the main looper's clock by the given time, running every task posted with a delay
     * that falls inside that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Unlike the backup tests' version, each round advances 100 ms of looper time, so delayed and
     * repeated posts such as the card's polling make progress; there is no extra idle after
     * success.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(100);
            Thread.sleep(10);
        }
    }

    /**
     * A raw contact with a null account type and name is local to the device; a null phone leaves
     * the contact with only a name.
     */
    private long addContact(String name, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        if (phone != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).build());
        }
        Uri raw = resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
        // The raw contact URI returned by the batch is queried directly for its aggregated
        // CONTACT_ID.
        try (Cursor c = resolver.query(raw, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private long addCall(String number, int type) throws InterruptedException {
        // The 3 ms sleep gives back-to-back calls distinct, increasing DATE values, so there is
        // never a tie over which call is newest.
        Thread.sleep(3);
        return addCall(number, type, System.currentTimeMillis());
    }

    private long addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        // Missed calls get a duration of 0; answered and outgoing calls get 75 seconds.
        values.put(CallLog.Calls.DURATION, type == CallLog.Calls.MISSED_TYPE ? 0 : 75);
        // NEW = 1 marks the call as not yet acknowledged.
        values.put(CallLog.Calls.NEW, 1);
        return Long.parseLong(resolver.insert(CallLog.Calls.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Returns the notification only while it is among the active ones, compared by identity, so a
     * notification that was cancelled reads as null.
     */
    private Notification notification(int id) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (shadowOf(manager).getNotification(id) == n) return n;
        }
        return null;
    }

    /** Makes the device have an app for the intent (a dialer, a messages app...). */
    private void handled(Intent intent) {
        // The ResolveInfo names a made-up activity; registering it for this exact intent lets a
        // resolve or query for the same intent find one app.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private android.util.Pair<String, android.os.Bundle> lastEvent() {
        // The most recent analytics event, as its name and parameters, or null when nothing has
        // been logged.
        List<android.util.Pair<String, android.os.Bundle>> logged = FirebaseAnalytics.getInstance(app).getLoggedEventsForTest();
        return logged.isEmpty() ? null : logged.get(logged.size() - 1);
    }

    private static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /** What the notification's PendingIntent delivers, handed to the receiver as the system would. */
    private Intent fire(PendingIntent pendingIntent) {
        // Returns null when the receiver started no activity, since getNextStartedActivity then
        // finds none.
        Intent broadcast = shadowOf(pendingIntent).getSavedIntent();
        new MissedCallsNotificationClickReceiver().onReceive(app, broadcast);
        return shadowOf(app).getNextStartedActivity();
    }

    private void signIn(String name, String... knownCallers) throws Exception {
        // Another user of the backend knows the callers before the sign-in looks them up.
        BackendServer.User user = server.addLegacyToken("other-user", 0, "other@example.com");
        // A second backend user knows the callers. The arguments come in pairs, name then number:
        // ("Carol Caller", "+972507777777") adds one contact with one full name and one phone. An
        // odd count would read past the end at i + 1.
        for (int i = 0; i < knownCallers.length; i += 2) {
            JsonObject contact = new JsonObject();
            JsonArray fullName = new JsonArray();
            fullName.add(knownCallers[i]);
            JsonArray phones = new JsonArray();
            phones.add(knownCallers[i + 1]);
            contact.add("full_name", fullName);
            contact.add("phones", phones);
            user.updateContacts.add(contact);
        }
        // registerUser returns null when sign-up succeeds, so a non-null value fails the test
        // here.
        assertNull(LoginLogic.getInstance().registerUser(app, new SimplerUser(app, name, "dana@example.com", 0, "dana@example.com"), "secret1"));
    }

    @Test
    public void missedCallsPostOneThenSeveralNotificationsWhoseActionsCarryTheNumber() throws Exception {
        // The stored number has dashes, while the missed call below comes from 0501111111; the
        // notification still shows the contact's name.
        addContact("Alice Adams", "050-111-1111");
        // The launcher starts the call-log watch.
        Robolectric.buildActivity(BaseAppLauncherActivity.class).setup();
        // The same drain loop as in the backup tests, here stopping at the call-log service's
        // intent.
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(CallLogService.class.getName()));
        // The service is run by hand with that intent; from here on, each notification is checked
        // right after its call is inserted.
        Robolectric.buildService(CallLogService.class, service).create().startCommand(0, 1);
        assertTrue(CallLogService.isServiceAlive());
        addCall("0501111111", CallLog.Calls.MISSED_TYPE);
        // Missed-call notifications use id 525 whether they cover one call or several.
        Notification single = notification(525);
        assertEquals("Missed call", text(single, NotificationCompat.EXTRA_TITLE));
        assertEquals("Alice Adams", text(single, NotificationCompat.EXTRA_TEXT));
        // A known contact gets two actions, Call back first and Message second; the unknown caller
        // in a later test gets a third, Save.
        assertEquals(2, single.actions.length);
        assertEquals("Call back", single.actions[0].title.toString());

        // The tap opens the call-log details of that number; the notification goes.
        Intent details = fire(single.contentIntent);
        assertEquals(CallLogDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the grouped calls as a serializable extra, titled with the
        // contact's name.
        GroupedCallLogs group = (GroupedCallLogs) details.getSerializableExtra("bundle_call_log");
        assertEquals("Alice Adams", group.getTitle());
        assertNull(notification(525));

        // An unrelated change (an outgoing call) posts nothing; two more missed calls post the summary.
        addCall("0502222222", CallLog.Calls.OUTGOING_TYPE);
        assertNull(notification(525));
        // The count below is 2, not 3: the call whose notification was tapped is no longer
        // counted.
        addCall("0501111111", CallLog.Calls.MISSED_TYPE);
        addCall("0503333333", CallLog.Calls.MISSED_TYPE);
        Notification several = notification(525);
        assertEquals("Missed calls", text(several, NotificationCompat.EXTRA_TITLE));
        assertEquals("2 missed calls", text(several, NotificationCompat.EXTRA_TEXT));
        String big = text(several, NotificationCompat.EXTRA_BIG_TEXT);
        // Each big-text line ends with " - " and the caller. The newest number is followed by a
        // line break, and the oldest, Alice, is the last line.
        assertTrue(big, big.contains(" - 0503333333\n") && big.endsWith(" - Alice Adams"));
        // Calls from several numbers open the call log through the launcher's gate.
        Intent callLog = fire(several.contentIntent);
        assertTrue(callLog.getBooleanExtra(BaseAppLauncherActivity.EXTRA_OPEN_MISSED_CALLS, false));

        // Message and Call back go to the notification's number.
        addCall("0503333333", CallLog.Calls.MISSED_TYPE);
        // After the summary was tapped, a new missed call starts over as a single-call
        // notification, whose text for an unknown number is just the number.
        assertEquals("0503333333", text(notification(525), NotificationCompat.EXTRA_TEXT));
        // actions[1] is Message: an ACTION_SENDTO to smsto: plus the number.
        Intent sms = fire(notification(525).actions[1].actionIntent);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0503333333", sms.getData().toString());
        addCall("0504444444", CallLog.Calls.MISSED_TYPE);
        // Call back targets the newest missed number, 0504444444, not the earlier ones.
        Intent callBack = fire(notification(525).actions[0].actionIntent);
        assertEquals("tel:0504444444", callBack.getData().toString());
    }

    @Test
    public void missedCallLocalizationFollowsTheLocaleAndFinnishNoLongerTakesFilipino() {
        // Each call reads the current default locale, so changing the default changes the result
        // immediately.
        NotificationsLogic logic = NotificationsLogic.getInstance();
        Locale.setDefault(new Locale("fi", "FI"));
        assertEquals("vastaamatta jäänyt puhelu", logic.getMissedCallLocalization().missedCall);
        // A language without a country gets the same Finnish text as fi-FI.
        Locale.setDefault(new Locale("fi"));
        assertEquals("vastaamatta jäänyt puhelu", logic.getMissedCallLocalization().missedCall);
        // fil starts with the letters fi yet must get the Filipino text, so the lookup cannot
        // match on a two-letter prefix.
        Locale.setDefault(new Locale("fil"));
        assertEquals("hindi nasagot na tawag", logic.getMissedCallLocalization().missedCall);
        // A locale with both a script and a region, zh-Hans-CN, gets the simplified Chinese text.
        Locale.setDefault(new Locale.Builder().setLanguage("zh").setRegion("CN").setScript("Hans").build());
        assertEquals("未接电话", logic.getMissedCallLocalization().missedCall);
        Locale.setDefault(new Locale("es", "MX"));
        // For es-MX, the chosen language is plain es.
        assertEquals("es", logic.getMissedCallLocalization().language);
        Locale.setDefault(new Locale("xx"));
        // An unknown language such as xx falls back to the English text.
        assertEquals("missed call", logic.getMissedCallLocalization().missedCall);
    }

    @Test
    public void unknownNumberShowsTheCallerIdNameWhenSignedInAndSaveCarriesIt() throws Exception {
        // The backend user knows Carol under the international form of the number that calls below
        // in national form.
        signIn("Dana", "Carol Caller", "+972507777777");
        // The service is started directly, without the launcher.
        Robolectric.buildService(CallLogService.class).create().startCommand(0, 1);
        addCall("0507777777", CallLog.Calls.MISSED_TYPE);
        // The lookup is asynchronous, so the notification is awaited rather than checked right
        // away.
        await(() -> notification(525) != null);
        Notification n = notification(525);
        // For an unknown number, the text is the caller-ID name followed by the number in
        // parentheses.
        assertEquals("Carol Caller (0507777777)", text(n, NotificationCompat.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        // actions[2] is Save: an insert-contact intent filled with both the number and the
        // looked-up name.
        Intent save = fire(n.actions[2].actionIntent);
        assertEquals(ContactsContract.Intents.Insert.ACTION, save.getAction());
        assertEquals("0507777777", save.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Carol Caller", save.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // The lookup: answers by position, cached with a time check; unknown numbers are cached as unknown.
        AtomicReference<HashMap<Integer, Caller>> answer = new AtomicReference<>();
        ArrayList<String> numbers = new ArrayList<>();
        numbers.add("0508888888");
        numbers.add("+972 50-777-7777");
        // Answers are keyed by each number's position in the list: 0 for 0508888888, which the
        // backend does not know, and 1 for Carol's formatted number.
        CallerIdLogic.getInstance().checkCallersIdAsync(app, numbers, 1, answer::set);
        await(() -> answer.get() != null);
        assertFalse(answer.get().get(0).isExistsInServer());
        assertEquals("Carol Caller", answer.get().get(1).getName());
        long now = System.currentTimeMillis();
        // The cached entry is found now and is gone at eight days; with the extra argument 1, it
        // is already gone at two days.
        assertNotNull(CallerIdLogic.getInstance().getCallerFromCache("+972507777777", now));
        assertNull(CallerIdLogic.getInstance().getCallerFromCache("+972507777777", now + 8 * DateUtils.DAY_IN_MILLIS));
        assertNull(CallerIdLogic.getInstance().getCallerFromCache("+972507777777", now + 2 * DateUtils.DAY_IN_MILLIS, 1));

        // Signed out: no request, no callers.
        UserManager.Companion.getInstance().signOut();
        AtomicReference<HashMap<Integer, Caller>> none = new AtomicReference<>();
        CallerIdLogic.getInstance().checkCallersIdAsync(app, numbers, 1, none::set);
        // Signed out, the callback has already run with an empty map by the time the call returns,
        // so no await is needed.
        assertTrue(none.get().isEmpty());
    }

    @Test
    public void otherDialersMissedCallNotificationsAreCancelled() {
        // A notification is cancelled only when it comes from the dialer package and its title is
        // about missed calls: the dialer's voicemail and another app's "Missed call" both stay.
        MissedCallNotificationListenerService service = Robolectric.buildService(MissedCallNotificationListenerService.class).create().get();
        ShadowNotificationListenerService shadow = shadowOf(service);
        shadow.addActiveNotification("com.android.dialer", 1, new NotificationCompat.Builder(app, "c").setContentTitle("2 Missed calls").build());
        shadow.addActiveNotification("com.android.dialer", 2, new NotificationCompat.Builder(app, "c").setContentTitle("Voicemail").build());
        shadow.addActiveNotification("com.example.chat", 3, new NotificationCompat.Builder(app, "c").setContentTitle("Missed call").build());
        // onNotificationPosted is called by hand for each active notification, as the system would
        // call it on posting.
        for (StatusBarNotification sbn : service.getActiveNotifications()) service.onNotificationPosted(sbn);
        StatusBarNotification[] left = service.getActiveNotifications();
        assertEquals(2, left.length);
        for (StatusBarNotification sbn : left) assertTrue(sbn.getId() != 1);
    }

    @Test
    public void blockedCallOverlayAndDuplicatesNotificationsShowTheirTextsAndClear() throws Exception {
        addContact("Bob Brown", "0505555555");
        NotificationsLogic logic = NotificationsLogic.getInstance();
        // Block notifications use id 526; the text is the contact's name for a saved number, the
        // number itself otherwise, and "Private number" for null.
        logic.postBlockNotification(app, "0505555555");
        assertEquals("Call blocked by Brightdial", text(notification(526), NotificationCompat.EXTRA_TITLE));
        assertEquals("Bob Brown", text(notification(526), NotificationCompat.EXTRA_TEXT));
        logic.postBlockNotification(app, "0506666666");
        assertEquals("0506666666", text(notification(526), NotificationCompat.EXTRA_TEXT));
        logic.postBlockNotification(app, null);
        assertEquals("Private number", text(notification(526), NotificationCompat.EXTRA_TEXT));

        logic.postDrawOverPermissionNotification(app);
        assertEquals("See who is calling you in real time", text(notification(528), NotificationCompat.EXTRA_TITLE));
        // The overlay notification's intent carries the app's package URI, "package:" plus the
        // package name.
        Intent overlay = shadowOf(notification(528).contentIntent).getSavedIntent();
        assertEquals("package:" + app.getPackageName(), overlay.getData().toString());

        // Duplicates use id 527 and open MergeActivity; posting also stores a positive value in
        // last_merge_service_execute_date.
        logic.postMergeDuplicatesNotification(app, 3);
        assertEquals("We found 3 duplicate contacts", text(notification(527), NotificationCompat.EXTRA_TEXT));
        assertEquals(MergeActivity.class.getName(), shadowOf(notification(527).contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(FilesUtils.getLongFromPreferences("last_merge_service_execute_date", 0) > 0);

        // The first post has no missed calls to show. The call then added at date 5, 5 ms after
        // the epoch, still counts as missed since 0.
        logic.postMissedCallsNotification(app, CallLogLogic.getInstance().getMissedCallsSince(app, 0));
        addCall("0505555555", CallLog.Calls.MISSED_TYPE, 5);
        logic.postMissedCallsNotification(app, CallLogLogic.getInstance().getMissedCallsSince(app, 0));
        assertNotNull(notification(525));
        // Clearing deletes the missed-call channel itself.
        logic.clearSimplerNotification(app);
        assertNull(manager.getNotificationChannel("channel_id_missed_call"));
    }

    @Test
    public void callLogDetailsListCallsCallTextCopyAndDeleteThem() throws Exception {
        // The ACTION_CALL started by the number row's click needs CALL_PHONE.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        long alice = addContact("Alice Adams", "0501111111");
        long now = System.currentTimeMillis();
        // Alice's three calls are 3, 2 and 1 s old; the call from 0509999999 is newer but belongs
        // to another number.
        addCall("0501111111", CallLog.Calls.INCOMING_TYPE, now - 3000);
        addCall("0501111111", CallLog.Calls.OUTGOING_TYPE, now - 2000);
        addCall("0501111111", CallLog.Calls.MISSED_TYPE, now - 1000);
        addCall("0509999999", CallLog.Calls.MISSED_TYPE, now);
        // Only this number's calls are grouped, so the screen lists three.
        GroupedCallLogs group = CallLogLogic.getInstance().getGroupedCallLogs(app, "0501111111");
        Intent intent = new Intent(app, CallLogDetailsActivity.class).putExtra("bundle_call_log", group);
        CallLogDetailsActivity activity = Robolectric.buildActivity(CallLogDetailsActivity.class, intent).setup().get();
        // Lets rows that the activity adds after setup appear before they are counted.
        idle(100);
        LinearLayout details = activity.findViewById(R.id.details_layout);
        // Header, divider, number row, divider, and one row per call (newest first).
        assertEquals(7, details.getChildCount());
        assertEquals("Alice Adams", ((TextView) details.getChildAt(0).findViewById(R.id.title_text_view)).getText().toString());
        // Index 4 is the first call row, the newest (missed); index 6 is the oldest (incoming).
        assertEquals("Missed call", ((TextView) details.getChildAt(4).findViewById(R.id.title_text_view)).getText().toString());
        assertEquals("Incoming call", ((TextView) details.getChildAt(6).findViewById(R.id.title_text_view)).getText().toString());

        // Each intent gets a handler before the row is tapped, matching the tel: and sms: data it
        // will carry.
        handled(new Intent(Intent.ACTION_CALL, Uri.parse("tel:0501111111")));
        handled(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:0501111111")));
        ContactDataView number = (ContactDataView) details.getChildAt(2);
        number.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0501111111", call.getData().toString());
        // A long click copies the number to the clipboard.
        number.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0501111111", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        number.findViewById(R.id.sms_image_view).performClick();
        assertEquals("sms:0501111111", shadowOf(app).getNextStartedActivity().getData().toString());
        // The header opens the contact, passing its id in arg_contact_id.
        details.getChildAt(0).performClick();
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(alice, contact.getLongExtra("arg_contact_id", -1));

        shadowOf(activity).clickMenuItem(R.id.menu_delete_calllog);
        // Delete ends by finishing the screen; afterwards only the other number's call is left, 4
        // - 3 = 1.
        await(activity::isFinishing);
        try (Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void unknownNumberIsAddedToANewOrAnExistingContactAndItsPhotoIsNotLookedUpByItsDigits() throws Exception {
        // Carl gets a real 4x4 PNG photo, written as a Photo data row.
        long carl = addContact("Carl Cole", "0502020202");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, carl);
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        resolver.insert(ContactsContract.Data.CONTENT_URI, photo);
        // The caller's number is Carl's contact id written as digits; that number belongs to no
        // contact.
        String digits = String.valueOf(carl);
        addCall(digits, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());
        Intent intent = new Intent(app, CallLogDetailsActivity.class)
                .putExtra("bundle_call_log", CallLogLogic.getInstance().getGroupedCallLogs(app, digits));
        CallLogDetailsActivity activity = Robolectric.buildActivity(CallLogDetailsActivity.class, intent).setup().get();
        idle(100);
        // Carl's id (the number's digits) only seeds the colour: the screen shows no photo of Carl.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.person_image_view).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add button offers two choices: 0 creates a new contact, and 1 adds the number to an
        // existing one.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        Intent insert = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        // The insert intent carries the caller's digits as its phone.
        assertEquals(digits, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        activity.findViewById(R.id.fab).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactActivity.class.getName(), select.getComponent().getClassName());
        // The result hands back Carl's id as if he had been picked.
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
                new Intent().putExtra(SelectContactActivity.SELECTED_CONTACT_ARG, carl));
        // Rows are ordered by NUMBER as text. "0502020202" sorts before the id digits, which
        // cannot start with 0, so the added number is the last of the two rows.
        try (Cursor c = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(carl)}, Phone.NUMBER)) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals(digits, c.getString(0));
        }
    }

    @Test
    public void callerIdCardRevealsTheExampleCallAfterSignIn() throws Exception {
        // A missed call from a number that no contact has.
        addCall("0507777777", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 1000);
        GroupedCallLogs group = CallLogLogic.getInstance().getGroupedCallLogs(app, "0507777777");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallLogBoardingView card = new CallLogBoardingView(activity);
        activity.setContentView(card);
        card.bindValues(group, false);
        card.show();
        // Lets the card's delayed steps run within six seconds of looper time before its texts are
        // read.
        idle(6000);
        TextView title = card.findViewById(android.R.id.text1);
        // Before sign-in, the card can only show the raw number.
        assertEquals("0507777777", title.getText().toString());
        Button button = card.findViewById(R.id.button);
        button.performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told which flow opened it.
        assertEquals("onboarding_call_log_example", login.getStringExtra("came_from"));

        // Sign-in looks up the call log's unknown numbers; the card polls the cache until the name is there.
        signIn("Dana", "Carol Caller", "0507777777");
        // Both the name and the button label change once the name reaches the cache.
        await(() -> "Carol Caller".equals(title.getText().toString()) && button.getText().toString().equals("Amazing!"));
        assertEquals(android.view.View.VISIBLE, card.findViewById(R.id.identified_image_view).getVisibility());
        // Two more seconds of looper time pass before the second click, which must post exactly
        // one boarding event.
        idle(2000);
        button.performClick();
        assertEquals(1, events.size());
        card.dismiss(null);
        // Dismissing turns the show_caller_id_boarding_example preference off, and the last
        // analytics event records the flow as completed with login.
        assertFalse(FilesUtils.getBooleanFromPreferences("show_caller_id_boarding_example", true));
        assertEquals("flow completed with login", lastEvent().second.getString("action"));
    }

    @Test
    public void bannerQuotasCountDown() throws Exception {
        // Every reset of this per-session flag acts as a new session.
        reset(CallerIdBannerManager.class, "bannerShownThisSession", false);
        for (int run = 0; run < 4; run++) {
            // Four sessions, each showing the banner twice, use up its quota, so a fifth finds the
            // banner no longer needed.
            assertTrue(CallerIdBannerManager.INSTANCE.isNeedCallerIdBanner());
            CallerIdBannerManager.INSTANCE.bannerShowed();
            CallerIdBannerManager.INSTANCE.bannerShowed();
            reset(CallerIdBannerManager.class, "bannerShownThisSession", false);
        }
        assertFalse(CallerIdBannerManager.INSTANCE.isNeedCallerIdBanner());

        reset(NotificationsAccessBannerManager.class, "bannerShownThisSession", false);
        reset(NotificationsAccessBannerManager.class, "dismissed", false);
        // The stored count starts at 1; one more showing still leaves the notifications-access
        // banner needed, until it is dismissed.
        FilesUtils.saveToPreferences("notifications_access_banner_count", 1);
        NotificationsAccessBannerManager.INSTANCE.bannerShowed();
        assertTrue(NotificationsAccessBannerManager.INSTANCE.isNeedNotificationsAccessBanner());
        NotificationsAccessBannerManager.INSTANCE.dismiss();
        assertFalse(NotificationsAccessBannerManager.INSTANCE.isNeedNotificationsAccessBanner());
        // No notification access is granted in this environment.
        assertFalse(NotificationsAccessBannerManager.INSTANCE.isHaveNotificationAccess(app));
        assertTrue(DefaultDialerManager.INSTANCE.isNeedDialerPopUp());
    }

    @Test
    public void contactsToDisplayAddressBookCallerIdCheckAndCallStateLogging() throws Exception {
        // Three contacts of an account that hides ungrouped contacts, one of an account that shows them.
        ContentValues settings = new ContentValues();
        settings.put(ContactsContract.Settings.ACCOUNT_NAME, "hidden@other");
        settings.put(ContactsContract.Settings.ACCOUNT_TYPE, "com.other");
        // UNGROUPED_VISIBLE 0 hides the ungrouped contacts of hidden@other; shown@other has no
        // settings row.
        settings.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 0);
        resolver.insert(ContactsContract.Settings.CONTENT_URI, settings);
        for (int i = 0; i < 4; i++) {
            ContentValues raw = new ContentValues();
            // Rounds i = 0 to 2 go to the hidden account and i = 3 to the shown one.
            raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, i < 3 ? "hidden@other" : "shown@other");
            raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.other");
            resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        }
        new ContactsToDisplayAnalytics().run(app);
        await(() -> lastEvent() != null && "contacts_to_display".equals(lastEvent().first));
        // Three hidden contacts fall in the 1-100 bucket, and one shown raw contact of four, 25%,
        // lies in 20-30.
        assertEquals("1-100", lastEvent().second.getString("hidden_contacts"));
        assertEquals("20-30", lastEvent().second.getString("percentage"));

        // The address-book check asks the backend for every number of the address book.
        signIn("Dana", "Alice A.", "0501111111");
        // The contacts are added after sign-in, so the check below has to ask for them itself.
        addContact("Alice Adams", "0501111111");
        addContact("Bo", "0502222222");
        new TestAddressBookCallerId().doit(app);
        // Bo's number, unknown to the backend, gets cached too; once it is, the lookup has
        // answered.
        await(() -> CallerIdLogic.getInstance().getCallerFromCache("0502222222", System.currentTimeMillis()) != null);
        // The cache holds the backend's name for Alice's number, not the address-book name.
        assertEquals("Alice A.", CallerIdLogic.getInstance().getCallerFromCache("0501111111", System.currentTimeMillis()).getName());

        // The newer analytics sends the sign-in's e-mail option too.
        AnalyticsUtilsNew.login(app, "call_log", "email", "full");
        // With email as the option, the newer call logs login_email_visible with the register flag
        // set to "true".
        assertEquals("login_email_visible", lastEvent().first);
        assertEquals("true", lastEvent().second.getString("login_email_register_visible"));

        // Call-state logging listens only with the phone-state permission.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE, start registers no listener; after the grant, the second start
        // does.
        new CallLogTest().start(app);
        assertNull(shadowOf(tm).getListener());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        new CallLogTest().start(app);
        assertNotNull(shadowOf(tm).getListener());
    }
}
