package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import com.milavio.data.filterresult.FilterResult;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.BackupLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import host.BillingStore;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

@RunWith(RobolectricTestRunner.class)
public class DuplicatesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        HostParts.register();
        resolver = app.getContentResolver();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MergeLogic.getInstance().killLogic();
        AccountsLogic.getInstance().resetLogic();
        Field f = BackThreadLogic.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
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
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account == null ? null : "com.google")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account).build());
        ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null));
        for (String d : details) {
            String v = d.substring(2);
            switch (d.charAt(0)) {
                case 'p': ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, v, CommonDataKinds.Phone.TYPE_MOBILE)); break;
                case 'e': ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, v, CommonDataKinds.Email.TYPE_HOME)); break;
                case 'a': ops.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, v, CommonDataKinds.StructuredPostal.TYPE_HOME)); break;
                case 'n': ops.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE, v, null)); break;
                case 'b': ops.add(data(CommonDataKinds.Event.CONTENT_ITEM_TYPE, v, CommonDataKinds.Event.TYPE_BIRTHDAY)); break;
                default: ops.add(data(CommonDataKinds.Event.CONTENT_ITEM_TYPE, v, CommonDataKinds.Event.TYPE_ANNIVERSARY)); break;
            }
        }
        return Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    private static ContentProviderOperation data(String mimetype, String value, Integer type) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype)
                .withValue(ContactsContract.Data.DATA1, value).withValue(ContactsContract.Data.DATA2, type).build();
    }

    /** Lets the main looper run until the condition holds (the work runs on the background thread). */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The names of each group's contacts, e.g. [[Ann Lee, ann lee]]. */
    private static List<List<String>> names(List<MergeEntity> entities) {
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
        MergeLogic logic = MergeLogic.getInstance();
        logic.resetLogic();
        logic.findDuplicates(RuntimeEnvironment.getApplication());
        return Arrays.asList(names(logic.getDupContactsEntities()), names(logic.getDupPhonesEntities()),
                names(logic.getDupEmailsEntities()), names(logic.getSimilarNamesEntities())).toString();
    }

    @Test
    public void duplicatesSectionFindsEachKindOnceAndOffersTheUpgrade() throws Exception {
        add(null, "Ann Lee");
        add(null, "ann lee");
        add(null, "ANN LEE");
        add(null, "Bob Stone", "p:+1 (555) 123-4567", "e:bob@example.com");
        add(null, "Robert S", "p:5551234567");
        add(null, "Bobby", "e:BOB@example.com ");
        add(null, "Dana White", "e:dana@example.com");
        add(null, "D White", "e:Dana@Example.com");
        add(null, "Jonathan Smith");
        add(null, "Jonathon Smith");
        add(null, "Zed Zulu", "p:555 000 9999");

        MergeAppActivity activity = start(MergeAppActivity.class, new Intent(app, MergeAppActivity.class));
        ListView list = activity.findViewById(R.id.list_view);
        await(() -> ((FilterListItem) list.getAdapter().getItem(1)).getCounter() > -1);
        int[] counts = new int[6];
        for (int i = 0; i < 6; i++) counts[i] = ((FilterListItem) list.getAdapter().getItem(i)).getCounter();
        assertEquals("[-1, 1, -1, 1, 1, 1]", Arrays.toString(counts));
        assertEquals(4, FilesUtils.getLastMergeValue());

        // Each contact in one group: the 3 case variants together; Bob (first of the phone group) not again by email.
        MergeLogic logic = MergeLogic.getInstance();
        assertEquals("[[ANN LEE, Ann Lee, ann lee]]", names(logic.getDupContactsEntities()).toString());
        assertEquals("[[Bob Stone, Robert S]]", names(logic.getDupPhonesEntities()).toString());
        assertEquals("[[D White, Dana White]]", names(logic.getDupEmailsEntities()).toString());
        assertEquals("[[Jonathan Smith, Jonathon Smith]]", names(logic.getSimilarNamesEntities()).toString());
        assertEquals("dana@example.com", logic.getDupEmailsEntities().get(0).getDuplicateValue().toLowerCase());

        // An unpaid user is offered the upgrade; Upgrade opens the Go Pro screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.upgrade).performClick();
        Intent goPro = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
        assertEquals("Merge contacts - Automatic", goPro.getStringExtra("go_pro_action"));

        // A kind with duplicates opens the review.
        list.performItemClick(null, 3, 3);
        assertEquals(MergeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchHonoursAccountsAccuracyAndTriesEveryPair() throws Exception {
        // Per account: equal names and numbers in two accounts make two groups each; across accounts none.
        add("a@example.com", "Tom Hill");
        add("a@example.com", "tom hill");
        add("b@example.com", "Tom Hill");
        add("b@example.com", "TOM HILL");
        add("a@example.com", "Kim Ray");
        add("b@example.com", "Kim Ray");
        add("a@example.com", "Pat One", "p:111 222 333");
        add("a@example.com", "Pat Two", "p:111-222-333");
        add("b@example.com", "Lou One", "p:444 555 666");
        add("b@example.com", "Lou Two", "p:444555666");
        // A claimed contact in a name bucket must not stop the comparison with the next one.
        add("a@example.com", "Mark Tailor");
        add("a@example.com", "Mark Johnson", "p:777 888 999");
        add("a@example.com", "Mj", "p:777888999");
        add("a@example.com", "Mark Taylor");

        SettingsLogic.getInstance().saveBetweenAccounts(false);
        assertEquals("[[[TOM HILL, Tom Hill], [Tom Hill, tom hill]], [[Lou One, Lou Two], [Mark Johnson, Mj], [Pat One, Pat Two]], [], "
                + "[[Mark Tailor, Mark Taylor]]]", findAll());
        SettingsLogic.getInstance().saveBetweenAccounts(true);
        assertEquals("[[[Kim Ray, Kim Ray], [TOM HILL, Tom Hill, Tom Hill, tom hill]], [[Lou One, Lou Two], [Mark Johnson, Mj], "
                + "[Pat One, Pat Two]], [], [[Mark Tailor, Mark Taylor]]]", findAll());

        // Accuracy: high finds one letter off, low two, ignore none.
        MergeLogic logic = MergeLogic.getInstance();
        add(null, "Jon Smith");
        add(null, "Johny Smith");
        shadowOf(Looper.getMainLooper()).idle();
        SettingsLogic.getInstance().saveSimilarNamesAccuracy(0);
        assertEquals(1, logic.createSimilarNamesMap(app).size());
        SettingsLogic.getInstance().saveSimilarNamesAccuracy(1);
        assertEquals(2, logic.createSimilarNamesMap(app).size());
        SettingsLogic.getInstance().saveSimilarNamesAccuracy(2);
        assertEquals(0, logic.createSimilarNamesMap(app).size());
    }
}
