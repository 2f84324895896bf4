/*
 * Exercises the contact duplicate search, review and merge flows end to end under Robolectric,
 * using the emulated contacts provider. Each test seeds raw contacts with add(), which inserts one
 * raw contact and its data rows in a single batch. The test then drives an activity or calls
 * MergeLogic directly, and checks the groups found, the text on screen and the provider rows left
 * afterwards. setUp resets the shared singletons and recorded purchases, so no search result,
 * account list or purchase carries over from one test to the next. Work done off the main thread
 * is awaited with await(), which keeps idling the main looper so posted results reach the UI.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.milavio.data.FilterListItem;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.GoProActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.activities.MergeAppActivity;
import com.milavio.ui.fragments.filters.FiltersContainerFragment;
import com.milavio.ui.fragments.merge.MergeDetailsFragment;
import com.milavio.utils.FilesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import host.BillingStore;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class DuplicatesTest {

    /**
     * The Robolectric application serves as the context for the activities, the settings and the
     * logic singletons in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * start() fills this list so tearDown can run each activity down to destroy. Without it,
     * activities from one test would stay alive into the next.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Set in setUp. It is shared by add() and the query helpers, which all read and write the same
     * emulated provider.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        HostParts.register();
        resolver = app.getContentResolver();
        // Both permissions are granted before any activity starts, because the screens under test
        // read and write contacts. HomeTest shows that without them the home finishes and opens
        // the permissions screen instead.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The singletons outlive a single test in the same JVM. Killing and resetting them makes
        // each test's search start from an empty state.
        MergeLogic.getInstance().killLogic();
        AccountsLogic.getInstance().resetLogic();
        // The static field named instance on BackThreadLogic is cleared through reflection, so the
        // object from the previous test is no longer held there.
        Field f = BackThreadLogic.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Every test starts unpaid, which the upgrade dialog and Go Pro assertions depend on.
        BillingStore.clearPurchasesForTest();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) controller.pause().stop().destroy();
        BillingStore.clearPurchasesForTest();
    }

    /**
     * A contact of the account; details: "p:" phone, "e:" email, "a:" address, "n:" note, "b:"
     * birthday, "v:" anniversary.
     */
    private long add(String account, String name, String... details) throws Exception {
        // The raw contact insert must be first: every data row back-references result index 0 for
        // its RAW_CONTACT_ID.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The account type is set only when an account name is given. A null account yields a
        // contact with no account at all.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account == null ? null : "com.google")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account).build());
        ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null));
        for (String d : details) {
            // The first two characters, such as "p:", are the prefix. A detail shorter than two
            // characters would throw here.
            String v = d.substring(2);
            switch (d.charAt(0)) {
                case 'p': ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, v, CommonDataKinds.Phone.TYPE_MOBILE)); break;
                case 'e': ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, v, CommonDataKinds.Email.TYPE_HOME)); break;
                case 'a': ops.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, v, CommonDataKinds.StructuredPostal.TYPE_HOME)); break;
                case 'n': ops.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE, v, null)); break;
                case 'b': ops.add(data(CommonDataKinds.Event.CONTENT_ITEM_TYPE, v, CommonDataKinds.Event.TYPE_BIRTHDAY)); break;
                // Any letter not matched above, "v" included, becomes an anniversary event.
                default: ops.add(data(CommonDataKinds.Event.CONTENT_ITEM_TYPE, v, CommonDataKinds.Event.TYPE_ANNIVERSARY)); break;
            }
        }
        // applyBatch returns results in operation order, so result 0 is the raw contact insert.
        // The id is the last segment of its URI; for example, a URI ending in /7 gives 7.
        return Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    /**
     * Builds one data row, storing the value in DATA1 and the type in DATA2. The type is null for
     * kinds without one, such as the name and the note.
     */
    private static ContentProviderOperation data(String mimetype, String value, Integer type) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype)
                .withValue(ContactsContract.Data.DATA1, value).withValue(ContactsContract.Data.DATA2, type).build();
    }

    /** Lets the main looper run until the condition holds (the work runs on the background thread). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, since the background thread runs in real time and not
        // on the paused looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling delivers whatever the background thread has posted to the main looper. The
            // sleep gives that thread time to make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle processes anything posted together with the change that made the condition
        // true, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The names of each group's contacts, e.g. [[Ann Lee, ann lee]]. */
    private static List<List<String>> names(List<MergeEntity> entities) {
        // Names are sorted inside each group and the groups are sorted by their string form, so
        // assertions do not depend on search order. For example, [ann lee, Ann Lee, ANN LEE]
        // becomes [ANN LEE, Ann Lee, ann lee], since uppercase letters sort before lowercase ones.
        List<List<String>> result = new ArrayList<>();
        for (MergeEntity entity : entities) {
            List<String> names = new ArrayList<>();
            for (Contact c : entity.getContacts()) names.add(c.getDisplayName());
            names.sort(null);
            result.add(names);
        }
        result.sort((a, b) -> a.toString().compareTo(b.toString()));
        return result;
    }

    /** A new full search: the groups of each kind (names, phones, emails, similar names). */
    private static String findAll() {
        // Clears the previous results, then runs the search on the test thread. The results are
        // read as soon as findDuplicates returns.
        MergeLogic logic = MergeLogic.getInstance();
        logic.resetLogic();
        logic.findDuplicates(RuntimeEnvironment.getApplication());
        // The four lists come in the order names, phones, emails, similar names. For example,
        // "[[], [[Pat One, Pat Two]], [], []]" means only one phone group was found.
        return Arrays.asList(names(logic.getDupContactsEntities()), names(logic.getDupPhonesEntities()),
                names(logic.getDupEmailsEntities()), names(logic.getSimilarNamesEntities())).toString();
    }

    @Test
    public void duplicatesSectionFindsEachKindOnceAndOffersTheUpgrade() throws Exception {
        // The three case variants are expected to form a single name group.
        add(null, "Ann Lee");
        add(null, "ann lee");
        add(null, "ANN LEE");
        // Bob Stone and Robert S share one number written in two formats. Bobby matches Bob's
        // email apart from case and a trailing space.
        add(null, "Bob Stone", "p:+1 (555) 123-4567", "e:bob@example.com");
        add(null, "Robert S", "p:555 777 8888", "p:5551234567");
        add(null, "Bobby", "e:BOB@example.com ");
        // The Whites share both addresses apart from case, yet the assertions below expect one
        // email group.
        add(null, "Dana White", "e:dana@example.com", "e:dw@work.example.com");
        add(null, "D White", "e:Dana@Example.com", "e:DW@work.example.com");
        // Rob shares Robert S's other number, written without separators.
        add(null, "Rob", "p:5557778888");
        // Jonathan and Jonathon differ by one letter, which puts them among the similar names.
        add(null, "Jonathan Smith");
        add(null, "Jonathon Smith");
        // Zed Zulu matches nobody and must appear in no group.
        add(null, "Zed Zulu", "p:555 000 9999");

        MergeAppActivity activity = start(MergeAppActivity.class, new Intent(app, MergeAppActivity.class));
        ListView list = activity.findViewById(R.id.list_view);
        // Waits until the counter at position 1 rises above -1, which marks that the section has
        // filled in its counts.
        await(() -> ((FilterListItem) list.getAdapter().getItem(1)).getCounter() > -1);
        int[] counts = new int[6];
        for (int i = 0; i < 6; i++) counts[i] = ((FilterListItem) list.getAdapter().getItem(i)).getCounter();
        // Positions 0 and 2 keep -1. The four positions with a counter each report one group.
        assertEquals("[-1, 1, -1, 1, 1, 1]", Arrays.toString(counts));
        // The stored value equals the total number of groups across the four kinds: 1 + 1 + 1 + 1
        // = 4.
        assertEquals(4, FilesUtils.getLastMergeValue());

        // Each contact in one group: the 3 case variants together; Bob (first of the phone group) not again by email;
        // Robert S not again with Rob by his other number, nor the Whites again by their other address.
        MergeLogic logic = MergeLogic.getInstance();
        assertEquals("[[ANN LEE, Ann Lee, ann lee]]", names(logic.getDupContactsEntities()).toString());
        assertEquals("[[Bob Stone, Robert S]]", names(logic.getDupPhonesEntities()).toString());
        assertEquals("[[D White, Dana White]]", names(logic.getDupEmailsEntities()).toString());
        assertEquals("[[Jonathan Smith, Jonathon Smith]]", names(logic.getSimilarNamesEntities()).toString());
        // The value is compared in lower case, because the group holds two spellings of the
        // address that differ only in case.
        assertEquals("dana@example.com", logic.getDupEmailsEntities().get(0).getDuplicateValue().toLowerCase());

        // An unpaid user is offered the upgrade; Upgrade opens the Go Pro screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog is the upgrade offer that the section shows to an unpaid user.
        dialog.findViewById(R.id.upgrade).performClick();
        Intent goPro = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
        // This extra tells the Go Pro screen which action sent the user there.
        assertEquals("Merge contacts - Automatic", goPro.getStringExtra("go_pro_action"));

        // A kind with duplicates opens the review.
        list.performItemClick(null, 3, 3);
        assertEquals(MergeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchHonoursAccountsAccuracyAndTriesEveryPair() throws Exception {
        // Per account: equal names and numbers in two accounts make two groups each; across accounts none.
        add("a@example.com", "Tom Hill");
        // Each account holds one Tom Hill case pair. The two accounts together hold four such
        // contacts.
        add("a@example.com", "tom hill");
        add("b@example.com", "Tom Hill");
        add("b@example.com", "TOM HILL");
        // The two Kim Ray contacts match only across accounts.
        add("a@example.com", "Kim Ray");
        add("b@example.com", "Kim Ray");
        // The Pat and Lou numbers differ only by separators, and each pair stays inside one
        // account.
        add("a@example.com", "Pat One", "p:111 222 333");
        add("a@example.com", "Pat Two", "p:111-222-333");
        add("b@example.com", "Lou One", "p:444 555 666");
        add("b@example.com", "Lou Two", "p:444555666");
        // A claimed contact in a name bucket must not stop the comparison with the next one; per account, the word
        // "mark" in account b keeps account a's bucket.
        add("a@example.com", "Mark Tailor");
        add("a@example.com", "Mark Johnson", "p:777 888 999");
        add("a@example.com", "Mj", "p:777888999");
        add("a@example.com", "Mark Taylor");
        add("b@example.com", "Mark Long");

        // With searching between accounts off, Tom Hill gives one group per account and Kim Ray
        // gives none.
        SettingsLogic.getInstance().saveBetweenAccounts(false);
        assertEquals("[[[TOM HILL, Tom Hill], [Tom Hill, tom hill]], [[Lou One, Lou Two], [Mark Johnson, Mj], [Pat One, Pat Two]], [], "
                + "[[Mark Tailor, Mark Taylor]]]", findAll());
        SettingsLogic.getInstance().saveBetweenAccounts(true);
        // With it on, all four Tom Hills join one group and the Kim Ray pair appears. The phone
        // groups are unchanged, since each pair already shares an account.
        assertEquals("[[[Kim Ray, Kim Ray], [TOM HILL, Tom Hill, Tom Hill, tom hill]], [[Lou One, Lou Two], [Mark Johnson, Mj], "
                + "[Pat One, Pat Two]], [], [[Mark Tailor, Mark Taylor]]]", findAll());

        // Accuracy: high finds one letter off, low two, ignore none.
        MergeLogic logic = MergeLogic.getInstance();
        // Jon Smith and Johny Smith differ by two inserted letters, while Mark Tailor and Mark
        // Taylor differ by one. So accuracy 0 finds one pair, accuracy 1 finds two, and accuracy 2
        // finds none.
        add(null, "Jon Smith");
        add(null, "Johny Smith");
        // Drains the main looper after the inserts, before the maps are built.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsLogic.getInstance().saveSimilarNamesAccuracy(0);
        assertEquals(1, logic.createSimilarNamesMap(app).size());
        SettingsLogic.getInstance().saveSimilarNamesAccuracy(1);
        assertEquals(2, logic.createSimilarNamesMap(app).size());
        SettingsLogic.getInstance().saveSimilarNamesAccuracy(2);
        assertEquals(0, logic.createSimilarNamesMap(app).size());
    }

    /** The rows the review list shows (its WrapperViews), after a layout pass. */
    private static List<WrapperView> rows(StickyListHeadersListView list) {
        // Fixes the size at 480 by 2000 pixels and lays the list out. Without a layout pass the
        // list has no child views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<WrapperView> rows = new ArrayList<>();
        // Each child of the inner list is a WrapperView, which pairs a row's item with its
        // optional sticky header.
        ViewGroup wrapped = list.getWrappedList();
        for (int i = 0; i < wrapped.getChildCount(); i++) rows.add((WrapperView) wrapped.getChildAt(i));
        return rows;
    }

    /**
     * Returns the DATA1 values of one kind for a contact, ordered by DATA1 and formatted as a list
     * string. Sorting keeps the result stable; for example, "+1 555 000 1111" sorts before "555
     * 999 8888".
     */
    private String contactData(long contactId, String mimetype) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contactId), mimetype}, ContactsContract.Data.DATA1)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values.toString();
    }

    private String accountName(long contactId) {
        try (Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.ACCOUNT_NAME},
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null)) {
            // The result of moveToFirst is not checked, so a contact without a raw contact makes
            // getString throw.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Returns one CONTACT_ID per raw contact, in ascending order. The tests treat the last entry
     * as the newest contact.
     */
    private List<Long> contactIds() {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.ACCOUNT_NAME}, null, null, ContactsContract.RawContacts.CONTACT_ID)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /** Whether a backup's vCard file (BackupLogic, under files/backups) holds the text. */
    private boolean backedUp(String text) throws Exception {
        File[] dirs = new File(app.getFilesDir(), "backups").listFiles();
        // listFiles returns null when the backups directory does not exist, and that case is
        // treated as no backups.
        for (File dir : dirs == null ? new File[0] : dirs) {
            File vcf = new File(dir, "contacts.vcf");
            // Looks only at a file named contacts.vcf inside each backup directory, and reads it
            // as UTF-8 text.
            if (vcf.isFile() && new String(java.nio.file.Files.readAllBytes(vcf.toPath()), "UTF-8").contains(text)) return true;
        }
        return false;
    }

    @Test
    public void reviewSelectsIgnoresAndMergesAfterThePurchase() throws Exception {
        // Both Ann contacts belong to one account. They share a phone number in two formats and an
        // email that differs only in case. Their notes, events and address differ, which shows
        // which values survive the merge.
        long ann1 = add("me@example.com", "Ann Lee", "p:+1 555 000 1111", "e:ann@example.com", "n:call later", "b:1980-01-01");
        long ann2 = add("me@example.com", "ann lee", "p:555-000-1111", "p:555 999 8888", "e:ANN@example.com", "a:1 Main St",
                "n:call", "v:2010-06-01", "b:1981-02-02");
        // The Pat pair has no account and shares one number, so it forms a phone group.
        add(null, "Pat One", "p:111 222 333");
        add(null, "Pat Two", "p:111222333");

        // Opened by the duplicates notification: it searches, then shows the review.
        MergeActivity activity = start(MergeActivity.class, new Intent(app, MergeActivity.class)
                .putExtra("merge_activity_called_from", "Service notification"));
        // The merge button exists only once the search has finished and the review is shown.
        await(() -> activity.findViewById(R.id.button) != null);
        TextView mergeButton = activity.findViewById(R.id.button);
        // One group starts out selected.
        assertEquals("Merge (1)", mergeButton.getText().toString());
        assertEquals("Select contacts to merge", activity.getSupportActionBar().getSubtitle().toString());

        // Expanding the phones group (its header) shows its row in place of the group's; a row tap and "select all" change the selection.
        StickyListHeadersListView list = activity.findViewById(R.id.list_view);
        // Clicking the header at row 3 expands the phones group. After the new layout pass there
        // are four rows.
        rows(list).get(3).getHeader().performClick();
        List<WrapperView> rows = rows(list);
        assertEquals(4, rows.size());
        assertTrue(rows.get(3).getItem().isShown());
        // Selecting the expanded row raises the count from 1 to 2.
        list.getWrappedList().performItemClick(rows.get(3), 3, 0);
        assertEquals("Merge (2)", mergeButton.getText().toString());
        // The first press leaves one group selected and the second restores both, as the
        // assertions show.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertEquals("Merge (1)", mergeButton.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertEquals("Merge (2)", mergeButton.getText().toString());

        // The info icon opens the pair's details; "Not duplicates" ignores it and goes back.
        rows(list).get(3).getItem().findViewById(R.id.info_image_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment details = activity.getSupportFragmentManager().findFragmentByTag(MergeDetailsFragment.class.getSimpleName());
        // The details screen shows the shared number with its separators removed.
        assertEquals("111222333", ((TextView) details.requireView().findViewById(R.id.duplicate_value_text_view)).getText().toString());
        details.requireView().findViewById(R.id.ignore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button is looked up again after returning from the details screen.
        mergeButton = activity.findViewById(R.id.button);
        assertEquals("Merge (1)", mergeButton.getText().toString());

        // Unpaid: the Go Pro screen instead of the merge.
        mergeButton.performClick();
        Intent goPro = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
        assertNotNull(goPro.getStringExtra("go_pro_details_text"));
        // Nothing has merged while the user is unpaid, so all four contacts remain.
        assertEquals(4, contactIds().size());

        // After the test's own purchase through the Go Pro screen: confirm, back up, merge, report.
        BillingProcessor.recordPurchaseForTest("simpler_pro");
        start(GoProActivity.class, new Intent(app, GoProActivity.class)).findViewById(R.id.get_pro_textView).performClick();
        mergeButton.performClick();
        // The confirm dialog is the platform AlertDialog. The result dialog is the androidx one,
        // so the wait tells them apart by identity and by type.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // Worked count: 4 contacts, with 2 merged into 1, leaves 3.
        assertEquals("Merged 2 contacts into 1. You now have 3 contacts.",
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // The backup, made before the merge, still holds the lowercase name that the merged
        // contact no longer has.
        assertTrue(backedUp("ann lee"));

        List<Long> ids = contactIds();
        assertFalse(ids.contains(ann1) || ids.contains(ann2));
        // The merged contact is taken to be the one with the highest id.
        long merged = ids.get(ids.size() - 1);
        assertEquals("[Ann Lee]", contactData(merged, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
        // The two formats of the shared number collapse to the first contact's form. The second
        // contact's other number is added.
        assertEquals("[+1 555 000 1111, 555 999 8888]", contactData(merged, CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals("[ann@example.com]", contactData(merged, CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        assertEquals("[1 Main St]", contactData(merged, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE));
        // Only the first contact's note and birthday survive. The anniversary, which only the
        // second contact had, is added.
        assertEquals("[call later]", contactData(merged, CommonDataKinds.Note.CONTENT_ITEM_TYPE));
        assertEquals("[1980-01-01, 2010-06-01]", contactData(merged, CommonDataKinds.Event.CONTENT_ITEM_TYPE));
        assertEquals("me@example.com", accountName(merged));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the result dialog finishes the review.
        assertTrue(activity.isFinishing());

        // The drawer's counter and the review opened again show what is left: nothing (the Pat pair is ignored).
        assertEquals(0, FilesUtils.getLastMergeValue());
        MergeActivity again = start(MergeActivity.class, new Intent(app, MergeActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(again.findViewById(R.id.list_view)).size());

        // The ignored pair stays out of the next search until "Reset ignored duplicates".
        shadowOf(Looper.getMainLooper()).idle();
        // The ignore list lives in a file, so the Pat pair stays hidden from a fresh search.
        assertEquals("[[], [], [], []]", findAll());
        // Saving null clears the stored ignore list, so the next search finds the Pat pair again.
        FilesUtils.saveMergeIgnoreMapToFile(null);
        assertEquals("[[], [[Pat One, Pat Two]], [], []]", findAll());
    }

    @Test
    public void manualMergeOfChosenContacts() throws Exception {
        // In no common account: the merged contact goes to the default account chosen in Settings.
        long a = add("a@gmail.com", "Sam Green", "p:222 333 444", "e:sam@example.com");
        long b = add("b@gmail.com", "Samuel G", "p:999 888 777", "e:SAM@example.com", "n:friend");
        add(null, "Other");
        // The default account is stored as the account type and name joined by a colon.
        SettingsLogic.getInstance().saveDefaultAccount("com.google:b@gmail.com");
        final List<Integer> codes = new ArrayList<>();
        // The handler records the what code of each message MergeLogic posts, so the test can wait
        // for a specific one.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                codes.add(msg.what);
            }
        };
        MergeLogic logic = MergeLogic.getInstance();
        logic.registerUiHandler(handler);
        // The ids passed here are the values that add() returned.
        logic.createManualMergeEntity(app, Arrays.asList(a, b));
        assertEquals("Sam Green, Samuel G", logic.getManualMergeEntity().getContactsNamesString());
        logic.startMergeContactsRunnable(true);
        await(() -> codes.contains(202));
        // Unregistering keeps the singleton from holding this test's handler into later tests.
        logic.unRegisterUiHandler(handler);
        List<Long> ids = contactIds();
        // Three contacts, with two merged into one, leave two.
        assertEquals(2, ids.size());
        long merged = ids.get(1);
        // Both distinct numbers are kept. The emails that differ only in case collapse to the
        // first form. The only note, from the second contact, is kept.
        assertEquals("[222 333 444, 999 888 777]", contactData(merged, CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
        assertEquals("[sam@example.com]", contactData(merged, CommonDataKinds.Email.CONTENT_ITEM_TYPE));
        assertEquals("[friend]", contactData(merged, CommonDataKinds.Note.CONTENT_ITEM_TYPE));
        assertEquals("b@gmail.com", accountName(merged));
        assertTrue(backedUp("Samuel G"));

        // Contacts whose notes are empty strings merge into one without a note.
        Contact blank1 = new Contact(), blank2 = new Contact();
        blank1.setNotes("");
        blank2.setNotes("");
        // Two empty notes produce no note at all (null), not an empty string.
        assertEquals(null, logic.createMergedContact("Sam", Arrays.asList(blank1, blank2)).getNotes());
    }

    // The home's start-up search posts the duplicates notification while the setting is on, and not when it is off;
    // the review it opens and the Duplicates section search again without posting it.
    @Test
    public void startUpSearchNotifiesOnlyWhenTheSettingAllows() throws Exception {
        add(null, "Ann Lee");
        add(null, "ann lee");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the first run marked done, the home opens directly.
        PackageLogic.getInstance().setFirstRunDone();
        SettingsLogic.getInstance().saveNotifyDuplicates(false);
        start(ContactsAppActivity.class, new Intent(app, ContactsAppActivity.class));
        // Advancing the looper's clock by 15 seconds lets the home's delayed start-up search
        // begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> MergeLogic.getInstance().didAlreadyRun());
        // The short sleep gives a late notification time to appear before the test asserts that
        // none was posted.
        Thread.sleep(200);
        assertEquals(0, shadowOf(manager).size());

        SettingsLogic.getInstance().saveNotifyDuplicates(true);
        start(ContactsAppActivity.class, new Intent(app, ContactsAppActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await(() -> shadowOf(manager).size() == 1);
        // The notification is fetched by id 527.
        Notification notification = shadowOf(manager).getNotification(527);
        assertEquals("We found 1 duplicate contact", notification.extras.getString(Notification.EXTRA_TEXT));

        // Cancelling first means the final count of 0 shows that neither the review nor the
        // section posted it again.
        manager.cancel(527);
        // The saved intent is the one the notification's PendingIntent would launch.
        MergeActivity review = start(MergeActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        await(() -> review.findViewById(R.id.button) != null);
        ListView section = start(MergeAppActivity.class, new Intent(app, MergeAppActivity.class)).findViewById(R.id.list_view);
        await(() -> ((FilterListItem) section.getAdapter().getItem(1)).getCounter() > -1);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void filtersListEachKindOfDuplicate() throws Exception {
        // Ann Lee matches ann lee by name and Bo by phone. Cy and Cyrus match by email, and no
        // pair has similar names.
        add(null, "Ann Lee", "p:555 123 456");
        add(null, "ann lee");
        add(null, "Bo", "p:555123456");
        add(null, "Cy", "e:cy@example.com");
        add(null, "Cyrus", "e:CY@example.com");
        MergeAppActivity activity = start(MergeAppActivity.class, new Intent(app, MergeAppActivity.class));
        FiltersContainerFragment filters = new FiltersContainerFragment();
        // commitNow attaches the fragment synchronously, so requireView works on the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, filters).commitNow();
        ListView list = filters.requireView().findViewById(R.id.list_view);
        // Each entry is title|subtitle|counter for the tab's first row. null marks a tab that
        // should list nothing.
        String[] expected = {"Ann Lee|Ann Lee, ann lee|2", "555123456|Ann Lee, Bo|2", "cy@example.com|Cy, Cyrus|2", null};
        int[] tabs = {R.id.filter_contacts, R.id.filter_phones, R.id.filter_emails, R.id.filter_similar_names};
        for (int i = 0; i < tabs.length; i++) {
            filters.requireView().findViewById(tabs[i]).performClick();
            final int count = expected[i] == null ? 0 : 1;
            final android.widget.ListAdapter before = list.getAdapter();
            // The wait needs a new adapter, not just a matching count. The previous tab's adapter
            // also holds one row, so checking the count alone could pass before the switch.
            await(() -> list.getAdapter() != before && list.getAdapter().getCount() == count);
            if (count == 0) continue;
            // A null convertView makes the adapter build a fresh row for the first entry.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.subtitle)).getText() + "|" + ((TextView) row.findViewById(R.id.counter)).getText());
        }
    }
}
