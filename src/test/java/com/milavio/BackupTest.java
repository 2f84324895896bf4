/*
 * Runs the contact-backup flow end to end under Robolectric, against a local BackendServer whose
 * URL setUp stores in the environment's base_url preference. Helpers insert each contact into the
 * contacts provider in one batch, and sign the app in anonymously by running the service the
 * launcher starts. The tests cover the backups screen with Stop and Continue, and a backup of
 * chosen contacts before and after a session exists. They also cover the silent backup work that
 * sign-in schedules and sign-out cancels, and the older vCard generators with the comparator.
 * Uploads only reach the server after registerAnonymously.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.milavio.comparator.VcardComparator;
import com.milavio.data.backup.BackupMetaDataV2;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UserManager;
import com.milavio.services.RegisterAnonymousLoginService;
import com.milavio.services.SilentBackupCoroutineWorker;
import com.milavio.ui.activities.BackupAppActivity;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.utils.FilesUtils;
import com.milavio.vcards.Vcard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import host.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Robolectric's application for the test; the resolver, the permission grants and the
     * WorkManager setup all apply to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        HostParts.register();
        resolver = app.getContentResolver();
        // The contact inserts in addContact and the backup's contact reads both need these grants
        // on this application.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // A SynchronousExecutor runs WorkManager's own bookkeeping on the calling thread, so
        // enqueue and cancel calls have settled by the time the silent-backup test reads the
        // WorkInfo states.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Port 0 lets the server take any free port; its actual address is read back through
        // getBaseUrl.
        server = BackendServer.start(0);
        // The key is "base_url_" followed by the current environment's enum name. Storing this
        // server's address there before any upload is how the backups asserted below reach it.
        FilesUtils.saveToPreferences("base_url_" + PackageLogic.getInstance().getEnvironment().name(), server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Each setUp starts its own server, so each test stops it here.
        server.stop();
    }

    /**
     * Polls the condition about every 10 ms, idling the main looper before each sleep so that
     * callbacks posted to the UI by background work get to run. Throws an AssertionError once
     * 15000 ms of wall time have passed.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after success, so UI updates posted together with the change that met the
        // condition have also run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void registerAnonymously() throws Exception {
        // Setting up the launcher queues the services it starts; Robolectric records them but does
        // not run them, so the loop skips the others until it reaches the anonymous-login
        // service's intent.
        Robolectric.buildActivity(BaseAppLauncherActivity.class).setup();
        Intent serviceIntent;
        do {
            serviceIntent = shadowOf(app).getNextStartedService();
        } while (!serviceIntent.getComponent().getClassName().equals(RegisterAnonymousLoginService.class.getName()));
        // That same intent is then used to build and start the service by hand.
        Robolectric.buildIntentService(RegisterAnonymousLoginService.class, serviceIntent).create().startCommand(0, 1);
        // The anonymous sign-in counts as finished once the terms_version preference reads 1; -1
        // is only the default for an unwritten value.
        await(() -> FilesUtils.getIntFromPreferences("terms_version", -1) == 1);
    }

    /**
     * Each data row's RAW_CONTACT_ID is a back reference to result 0 of the batch, the raw contact
     * insert. The raw contact must therefore stay the first operation, and every data row must go
     * in the same applyBatch call.
     */
    private static ContentProviderOperation.Builder data(String mimetype) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype);
    }

    /** A contact in the account, with its name and phone, and every other kind when full. */
    private long addContact(String accountType, String accountName, String given, String family, String phone, boolean full) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName).build());
        // A family name containing ';' checks escaping: it must come out as Doe\;Smith inside the
        // N line asserted later.
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, given + " " + family)
                .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family).build());
        ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (full) {
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, "ann@example.com").withValue(Email.TYPE, Email.TYPE_WORK).build());
            // The comma in the company name is expected escaped, as "Acme\, Inc" in the ORG line.
            ops.add(data(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, "Acme, Inc").withValue(Organization.TITLE, "Boss").build());
            ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.STREET, "1 Main St").withValue(StructuredPostal.CITY, "Springfield")
                    .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME).build());
            ops.add(data(Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, "1980-02-03").withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());
            ops.add(data(Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, "2005-06-07").withValue(Event.TYPE, Event.TYPE_ANNIVERSARY).build());
            // The note holds a real newline and a colon; the vCard must write the newline as the
            // two characters \n and leave the colon as it is.
            ops.add(data(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, "Line one\nmeet: at 5").build());
            ops.add(data(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, "https://example.com").build());
            ops.add(data(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, "ann.im").withValue(Im.PROTOCOL, Im.PROTOCOL_JABBER).build());
            ops.add(data(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, "ann.aim").withValue(Im.PROTOCOL, Im.PROTOCOL_AIM).build());
            ops.add(data(Relation.CONTENT_ITEM_TYPE).withValue(Relation.NAME, "Bob").withValue(Relation.TYPE, Relation.TYPE_BROTHER).build());
            ops.add(data(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, "Annie").build());
            // Three raw bytes rather than an image; the PHOTO line checked later carries their
            // Base64 form.
            ops.add(data(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, new byte[]{1, 2, 3}).build());
        }
        // applyBatch returns one result per operation, in order, so result 0 is the raw contact
        // and its URI's last segment is the raw contact id. The query below turns that into the
        // aggregated contact id, which the tests pass to the backup and compare with Vcard ids.
        long rawId = Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
        try (android.database.Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.RawContacts._ID + "=?", new String[]{String.valueOf(rawId)}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Backup files arrive as bytes; they are read back as UTF-8 text so vCard lines can be
     * searched for.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void backupsScreenBacksUpEveryAccountWithProgressAndListsTheBackup() throws Exception {
        // Registering comes first: the next test shows that without a session the backup is not
        // sent.
        registerAnonymously();
        // The two contacts are in two different accounts, so the full backup has to span both and
        // its list row later reads "2 Accounts (".
        addContact("com.example.sync", "ann@example.com", "Ann", "Doe;Smith", "+1 555 0100", true);
        addContact("vnd.sec.contact.phone", "Phone", "Carl", "Ray", "+1 555 0101", false);
        BackupAppActivity activity = Robolectric.buildActivity(BackupAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.backups_list_view);
        assertEquals(0, list.getAdapter().getCount());

        // Stop (Back, then Stop) tapped before the queued upload starts: nothing is sent nor listed.
        CountDownLatch hold = new CountDownLatch(1), queued = new CountDownLatch(1);
        // Occupies the background thread with a task blocked on the hold latch, so the backup that
        // the click queues behind it cannot start until Stop has already been confirmed.
        BackThreadLogic.getInstance().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        activity.findViewById(R.id.backup_button).performClick();
        // Back while a backup is pending opens the stop dialog, whose positive button is Stop.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This task is queued after the backup task. When it counts down, the stopped backup has
        // had its turn on the background thread, and the status can be checked.
        BackThreadLogic.getInstance().execute(queued::countDown);
        // Releasing hold only now keeps the order: Stop first, then the queued backup runs and
        // finds it was stopped.
        hold.countDown();
        queued.await();
        TextView status = activity.findViewById(R.id.status_text_view);
        await(() -> status.getText().toString().equals(app.getString(R.string.Backup_stopped)));
        // A stopped backup sends nothing and adds no row.
        assertTrue(server.getBackups().isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        activity.findViewById(R.id.backup_button).performClick();
        // While it runs, Back offers to stop it; Continue goes on.
        activity.onBackPressed();
        // getLatestDialog returns the dialog that this Back press just opened; it must still be
        // showing when its negative button is clicked.
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(stop.isShowing());
        stop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits for the backup to end and for its row to appear, since the upload and the list
        // refresh happen off the calling thread.
        await(() -> !BackupLogic.getInstance().isBackupRunning() && list.getAdapter().getCount() == 1);

        List<BackendServer.Backup> backups = server.getBackups();
        assertEquals(1, backups.size());
        BackendServer.Backup backup = backups.get(0);
        // The full backup arrives at the server as the gzip kind, whereas the chosen-contacts
        // backup in the next test arrives as multipart.
        assertEquals("gzip", backup.kind);
        // There is one vCard file per contact, and the metadata's vcards array lists the same two.
        assertEquals(2, backup.vcards.size());
        assertEquals(2, backup.metadata.getAsJsonArray("vcards").size());
        assertEquals(BackupMetaDataV2.TYPE_FULL, backup.metadata.get("backup_type").getAsInt());
        String ann = null;
        // Files are picked by content, not by name: Ann's is the one whose FN line starts with
        // Ann.
        for (byte[] file : backup.vcards.values()) if (text(file).contains("FN:Ann")) ann = text(file);
        assertNotNull(ann);
        // The header lines end in a bare \n, not CRLF.
        assertTrue(ann.startsWith("BEGIN:VCARD\nVERSION:3.0\n"));
        // Each fragment may appear anywhere in Ann's file. The ADR value has seven parts (PO box,
        // extended, street, city, region, post code, country), so only street and city are filled.
        // Lines starting with '.' are grouped properties, and the test does not fix the group
        // name. The birthday goes to BDAY and the anniversary to X-ABDATE. The PHOTO value is the
        // Base64 of the bytes 1, 2, 3 that addContact stored.
        for (String line : new String[]{"N:Doe\\;Smith;Ann;;;", "TEL;TYPE=Mobile:+1 555 0100", "EMAIL;TYPE=Work:ann@example.com",
                "ORG:Acme\\, Inc;", "TITLE:Boss", ";;1 Main St;Springfield;;;", "NOTE:Line one\\nmeet: at 5", ".URL:https://example.com",
                "X-SERVICE-TYPE=Jabber:ann.im", ".X-ABRELATEDNAMES;type=pref:Bob", "NICKNAME:Annie", "BDAY;value=date:1980-02-03",
                ".X-ABDATE;type=pref:2005-06-07", "PHOTO;TYPE=JPEG;ENCODING=B:AQID", "END:VCARD"}) {
            assertTrue(line + " in\n" + ann, ann.contains(line));
        }

        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        // A finished backup leaves the progress bar at 100.
        assertEquals(100, progress.getProgress());
        assertEquals(app.getString(R.string.Backup_completed), status.getText().toString());
        // The row is inflated straight from the adapter, so the list does not have to be laid out.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.Full_backup), ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The counter shows how many contacts were backed up, 2 here.
        assertEquals("2", ((TextView) row.findViewById(R.id.counter)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.second_subtitle)).getText().toString().startsWith("2 Accounts ("));
        // The button is enabled again once the backup has finished.
        assertTrue(activity.findViewById(R.id.backup_button).isEnabled());
    }

    @Test
    public void backupOfChosenContactsHoldsExactlyThemAndKeepsTheFileWithoutASession() throws Exception {
        // Three contacts in one account, of which only Ann and Bob are chosen.
        long ann = addContact("com.example.sync", "ann@example.com", "Ann", "Doe", "+1 555 0100", true);
        long bob = addContact("com.example.sync", "ann@example.com", "Bob", "Lee", "+1 555 0102", false);
        addContact("com.example.sync", "ann@example.com", "Carl", "Ray", "+1 555 0101", false);

        // Without a session nothing is sent: the vCards stay on the device and nothing is listed.
        BackupLogic.getInstance().backThreadBackupContacts(app, BackupLogic.MODE_MERGE, new ArrayList<>(Arrays.asList(ann, bob)));
        // Idling the main looper lets anything the backup posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.getBackups().isEmpty());
        assertTrue(BackupLogic.getInstance().getBackups().isEmpty());
        // The backups directory under the app's files dir holds exactly one file, the vCards
        // written for this attempt.
        assertEquals(1, new java.io.File(app.getFilesDir(), "backups").list().length);

        registerAnonymously();
        BackupLogic.getInstance().backThreadBackupContacts(app, BackupLogic.MODE_MERGE, new ArrayList<>(Arrays.asList(ann, bob)));
        // With a session, the same call uploads; the test waits until the local backups list has
        // the entry.
        await(() -> BackupLogic.getInstance().getBackups().size() == 1);
        BackendServer.Backup backup = server.getBackups().get(0);
        assertEquals("multipart", backup.kind);
        // MODE_MERGE shows up in the metadata as TYPE_MERGE.
        assertEquals(BackupMetaDataV2.TYPE_MERGE, backup.metadata.get("backup_type").getAsInt());
        String vcf = text(backup.vcards.values().iterator().next());
        // Counting by split: a file starting with BEGIN:VCARD splits into an empty first piece
        // plus one piece per card. Two cards give three pieces, so the count is 3 - 1 = 2.
        assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
        // Only the chosen contacts are written; Carl's card must not appear.
        assertTrue(vcf.contains("FN:Ann Doe") && vcf.contains("FN:Bob Lee") && !vcf.contains("Carl"));
        // A predefined protocol of code 0 is labelled; ':' is not escaped.
        assertTrue(vcf, vcf.contains("X-SERVICE-TYPE=AIM:ann.aim") && vcf.contains("NOTE:Line one\\nmeet: at 5") && vcf.contains(".URL:https://example.com"));
        assertEquals(2, BackupLogic.getInstance().getBackups().get(0).getCount());
        // The local entry holds the transaction id that the server recorded, and it counts the two
        // contacts.
        assertEquals(backup.transactionId, BackupLogic.getInstance().getBackups().get(0).getTransactionId());
    }

    @Test
    public void silentBackupIsScheduledWithTheOptInRunsAndIsCancelledOnSignOut() throws Exception {
        // A contact exists before sign-in, so the silent backup has something to upload.
        addContact("com.example.sync", "ann@example.com", "Ann", "Doe", "+1 555 0100", false);
        registerAnonymously();
        WorkManager workManager = WorkManager.getInstance(app);
        // Sign-in alone enqueues the silent backup: one single-run request and one recurring
        // request.
        List<WorkInfo> single = workManager.getWorkInfosByTag(SilentBackupCoroutineWorker.TAG_SINGLE_RUN).get();
        assertEquals(1, single.size());
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosByTag(SilentBackupCoroutineWorker.TAG_RECURRING_RUN).get().get(0).getState());

        // The test driver marks that request's constraints as met, which lets it run; the
        // resulting upload is then awaited on the server.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(single.get(0).getId());
        await(() -> server.getBackups().size() == 1);
        // The silent upload's metadata carries schedule_type 1.
        assertEquals(1, server.getBackups().get(0).metadata.get("schedule_type").getAsInt());
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(single.get(0).getId()).get().getState());

        UserManager.Companion.getInstance().signOut();
        // Signing out cancels the recurring work.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosByTag(SilentBackupCoroutineWorker.TAG_RECURRING_RUN).get().get(0).getState());
    }

    @Test
    public void olderGeneratorsWriteTheSameContactsAndTheComparatorOrdersByName() throws Exception {
        long carl = addContact("com.example.sync", "ann@example.com", "Carl", "Ray", "+1 555 0101", false);
        // Ann has a lower-case given name and a ';' in her family name. By given name, a
        // case-sensitive compare would put "Carl" first ('C' is 67, 'a' is 97), while by family
        // name "Doe" precedes "Ray" anyway. Either way, the comparator has to yield ann first.
        long ann = addContact("com.example.sync", "ann@example.com", "ann", "Doe;Smith", "+1 555 0100", true);
        com.milavio.vcards.VcardGeneratorByAccounts byAccounts = new com.milavio.vcards.VcardGeneratorByAccounts(app);
        // Turns off the visible-only filter, so the count does not depend on which contacts are
        // visible.
        byAccounts.setVisibleContactsOnly(false);
        // start() returns the cards grouped per map entry; both contacts share one account, so the
        // first value holds them all.
        ArrayList<Vcard> cards = byAccounts.start().values().iterator().next();
        assertEquals(2, cards.size());
        cards.sort(new VcardComparator());
        assertEquals(ann, cards.get(0).id);
        // The account generator writes the same escaped N and ORG lines as the backup upload.
        String text = byAccounts.createVcardString(cards.get(0));
        assertTrue(text, text.contains("N:Doe\\;Smith;ann;;;") && text.contains("ORG:Acme\\, Inc;") && text.contains("TEL;TYPE=Mobile:+1 555 0100"));

        com.milavio.vcards.VcardGeneratorByIds byIds = new com.milavio.vcards.VcardGeneratorByIds();
        // The id generator reads only the ids it is given, so just Carl's card comes back.
        ArrayList<Vcard> chosen = byIds.start(app, new HashSet<>(Arrays.asList(carl)));
        assertEquals(1, chosen.size());
        assertTrue(byIds.createVcardString(app, chosen.get(0)).contains("FN:Carl Ray"));
        // Missing names sort first.
        assertTrue(new VcardComparator().compare(new Vcard(), cards.get(0)) < 0);
    }
}
