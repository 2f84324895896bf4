/*
 * Robolectric tests for the contacts features: the contacts provider, the full-text index built
 * from it, the home search, the contact picker and the details screen. Each test first writes
 * contacts into the provider with addContact, then rebuilds the index with index() where search is
 * involved, opens a screen, and checks the provider, the index and the views. setUp clears the two
 * helper singletons and grants permissions before every test, so no test sees another test's
 * database or context. The tests must add contacts and then call index() before opening a search
 * screen, because the index only holds what the provider held when it was built.
 * CursorKeepingProvider keeps its recorded queries in static lists that outlive a single test, so
 * the test that uses it clears them first.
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
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.milavio.data.contact.AlgoContact;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.IndexLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.model.helpers.fts.DBHelper;
import com.milavio.model.helpers.fts.OkapiBM25;
import com.milavio.model.helpers.local.ContactListHelper;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.SelectContactActivity;
import com.milavio.ui.fragments.home.ContactDetailsFragmentOld;
import com.milavio.ui.views.SearchResultsView;
import com.milavio.utils.T9Utils;

import host.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Robolectric creates a fresh application for each test, so this field and the resolver taken
     * from it belong to the current test only.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        HostParts.register();
        resolver = app.getContentResolver();
        // The FTS helpers are process-wide singletons holding the first context: start each test
        // with this test's application and a fresh copy of the asset database.
        for (Class<?> c : new Class<?>[]{DBHelper.class, ContactListHelper.class}) {
            // Each class is expected to keep its singleton in a static field named "instance".
            // Passing null as the target to set() works only for a static field, and leaving the
            // old value would tie the helper to an earlier test's context.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Reading and writing contacts covers every test. The call test adds CALL_PHONE on top of
        // these two, so that its call icon starts ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** Inserts a contact the way an editor does (raw contact + data rows by back-reference). */
    private long addContact(String name, String[] phones, String[] emails, String company, String title,
                            String address) throws Exception {
        // Operation 0 inserts the raw contact, and every data row built by data() refers back to
        // its result. That is why the raw contact insert has to stay first in the list.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        // An empty array from a() adds no rows of that kind, so a contact can have no phones or no
        // e-mails.
        for (String phone : phones) {
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        for (String email : emails) {
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_WORK).build());
        }
        // The organization row is written only when company is given. Its title may then be null.
        if (company != null) {
            ops.add(data(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, company)
                    .withValue(Organization.TITLE, title).build());
        }
        if (address != null) {
            ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.FORMATTED_ADDRESS, address)
                    .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME).build());
        }
        // Result 0 of the batch is the raw contact's URI. The tests work with the aggregated
        // contact id, so that id is read back from the raw contact. moveToFirst is not checked, so
        // a missing row makes getLong fail the test.
        Uri raw = resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
        try (Cursor c = resolver.query(raw, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * The back-reference fills RAW_CONTACT_ID at apply time from the URI returned by operation 0
     * of the same batch. For that reason these builders only work inside the batch built in
     * addContact.
     */
    private static ContentProviderOperation.Builder data(String mimetype) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype);
    }

    /**
     * Varargs give an array directly. Calling a() with no arguments gives a zero-length array,
     * which addContact's loops skip.
     */
    private static String[] a(String... values) {
        return values;
    }

    /**
     * The latch is released on completion whatever the success flag says. Only a timeout of 20
     * seconds fails the test here; an unsuccessful indexing run shows up later in the search
     * assertions.
     */
    private void index() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        new FtsContactsRepository(app).index(new FtsContactsRepository.OnActionCompletedListener() {
            @Override
            public void onActionCompleted(boolean success) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static void idle() {
        // This advances the paused main looper by 500 ms and runs every task due in that window.
        // Posted loads and delayed UI updates need it before their views can be checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private boolean contactExists(long id) {
        try (Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                null, null, null, null)) {
            // A null cursor counts as "not there", the same as an empty one.
            return c != null && c.getCount() > 0;
        }
    }

    /** SelectContactActivity with its search open, and its results view. */
    private SelectContactActivity openPicker() {
        // setup() takes the activity through create, start and resume. The idle afterwards lets
        // its posted list loading finish.
        SelectContactActivity activity = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The home as the launcher opens it after the tour, and its Home section's search field. */
    private SearchView openHomeSearch() {
        // Marking the first run done makes the launcher go straight to the home. The launcher
        // activity is built only to capture the intent it starts, and the home is then built from
        // that intent so that it sees the same extras.
        PackageLogic.getInstance().setFirstRunDone();
        Robolectric.buildActivity(BaseAppLauncherActivity.class).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        ContactsAppActivity activity = Robolectric.buildActivity(ContactsAppActivity.class, home).setup().get();
        idle();
        return activity.findViewById(R.id.search_view);
    }

    private SearchView openSearch(Activity activity) {
        // Expanding the toolbar's search item is what creates the SearchView returned from
        // getActionView. Before the expansion there is no field to type into.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    private static RecyclerView results(View screen) {
        // The search field and the results list sit in different branches of the view tree, so the
        // list is looked up from the root view.
        return laidOut(screen.getRootView().findViewById(R.id.recyclerView));
    }

    private static RecyclerView results(Activity activity) {
        return laidOut(activity.findViewById(R.id.recyclerView));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView creates and binds no child views until it is measured and laid out.
        // Without this, getChildAt returns null. The fixed 1080×1920 size leaves room for every
        // row the tests use, so child index i is adapter position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static CharSequence rowText(RecyclerView list, int position, int id) {
        // The view is cast to TextView without a check. A row without this id fails with an
        // exception rather than an assertion.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText();
    }

    private static String highlighted(CharSequence text) {
        // The text must be Spanned and carry exactly one ForegroundColorSpan. The method returns
        // the characters that span covers, which is the highlighted match.
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    // The index is built from the provider; a text query in the home's search field ranks and
    // highlights matches by name, phone, e-mail, job title and address; no match says so.
    @Test
    public void textSearchFindsAndHighlightsByEveryField() throws Exception {
        // Each contact has a value in every searchable field, and none of the query words below
        // appears in more than one contact.
        addContact("Dana Levi", a("050-1234567"), a("dana@work.com"), "Acme", "Engineer", "12 Oak Street");
        addContact("Moshe Cohen", a("052-7654321"), a("moshe@home.org"), "Globex", "Manager", "3 Elm Road");
        index();

        SearchView search = openHomeSearch();
        // Passing false sets the text without submitting it. Results come from the text-change
        // path, as they would while the user types.
        search.setQuery("dana", false);
        RecyclerView list = results(search);
        assertEquals(1, list.getAdapter().getItemCount());
        // Only the matched word "Dana" is coloured, not the whole name "Dana Levi".
        assertEquals("Dana", highlighted(rowText(list, 0, android.R.id.text1)));

        // Each pair is a query and the subtitle the row must show. A job title shows as title then
        // company, so "engineer" yields "Engineer, Acme".
        String[][] bySubtitle = {{"052", "052-7654321"}, {"moshe@home", "moshe@home.org"},
                {"engineer", "Engineer, Acme"}, {"elm", "3 Elm Road"}};
        for (String[] query : bySubtitle) {
            search.setQuery(query[0], false);
            list = results(search);
            // The query is passed as the assertion message, so a failure names the field that
            // broke.
            assertEquals(query[0], 1, list.getAdapter().getItemCount());
            assertEquals(query[1], rowText(list, 0, android.R.id.text2).toString());
            // Case is ignored because the queries are lower case while the stored text, such as
            // "Elm", is not.
            assertEquals(query[0].toLowerCase(), highlighted(rowText(list, 0, android.R.id.text2)).toLowerCase());
        }

        search.setQuery("zzz", false);
        // The empty view is found from the root view, like the results list.
        TextView empty = search.getRootView().findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Results", empty.getText().toString());
    }

    // Ranking (BM25 on the name) puts the contact whose name holds the word more often first;
    // the index follows provider changes (new, changed, deleted contacts).
    @Test
    public void rankingAndIndexRefresh() throws Exception {
        // "once" keeps the id of "Ann Smith", which is deleted later in this test.
        long once = addContact("Ann Smith", a(), a(), null, null, null);
        addContact("Ann Ann Jones", a(), a(), null, null, null);
        // Four names without "ann" bring the total to six rows, of which two contain the word.
        for (String other : a("Bob Brown", "Cy Dee", "Eli Fox", "Gil Hod")) {
            addContact(other, a(), a(), null, null, null);
        }
        index();
        FtsContactsRepository repository = new FtsContactsRepository(app);
        List<FtsContact> hits = repository.getFtsContactsList("ann");
        assertEquals(2, hits.size());
        // "Ann Ann Jones" holds the word twice and "Ann Smith" once. With BM25 the higher term
        // frequency gives the higher score, so that row comes first.
        assertEquals("Ann Ann Jones", hits.get(0).getName());
        assertTrue(hits.get(0).getScore() > hits.get(1).getScore());

        // The contact is removed from the provider only. The second index() run is what drops it
        // from the index and adds "Carol Ann".
        ContactListHelper.Companion.getInstance(app).deleteContact(once);
        long added = addContact("Carol Ann", a("0501111111"), a(), null, null, null);
        index();
        hits = repository.getFtsContactsList("ann");
        assertEquals(2, hits.size());
        // Score order between the two remaining hits is not checked, only that the new contact is
        // one of them.
        assertTrue(hits.get(0).getId() == added || hits.get(1).getId() == added);
        // The number was stored without separators, and a search for the full digit string finds
        // exactly that contact.
        assertEquals(1, repository.getFtsContactsList("0501111111").size());
    }

    // LIMIT is applied to the listing; BM25's idf stays above zero for a word found in more
    // than half the rows; joined values keep every distinct value when one repeats.
    @Test
    public void listingLimitIdfAndJoinedValues() throws Exception {
        FtsContactsRepository repository = new FtsContactsRepository(app);
        // These rows go straight into the index table and not into the provider, so helper reads
        // later in this test do not see them.
        for (int i = 1; i <= 101; i++) {
            repository.insertContact(i, "Name " + i, T9Utils.getT9Name("Name " + i), null);
        }
        // An empty query lists at most 100 rows, while "-1" returns all 101.
        assertEquals(100, repository.getFtsContactsList("").size());
        assertEquals(101, repository.getFtsContactsList("-1").size());

        // p=1 phrase, c=1 column, N=10 rows, avgdl=2, dl=2, hits: X=1, rows with hits n=8.
        Integer[] matchinfo = {1, 1, 10, 2, 2, 1, 1, 8};
        // With N=10 and n=8 this is log(1 + 2.5/8.5) ≈ 0.258, still above zero. With one hit and
        // dl equal to avgdl, the BM25 term factor is 1×2.2/(1+1.2×(1−0.75+0.75×2/2)) = 2.2/2.2 =
        // 1, so the score must equal the idf alone.
        double idf = Math.log(1 + (10 - 8 + 0.5) / (8 + 0.5));
        // Offset 0 reads the matchinfo array from its start. The values 0.75 and 1.2 are BM25's b
        // and k1.
        assertEquals(idf, OkapiBM25.Companion.score(matchinfo, 0, 0.75, 1.2), 1e-9);

        long id = addContact("Eve Adams", a(), a("a@x.com", "b@x.com", "a@x.com"), "Initech", "CTO", null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A second organization row with the same company and title is added, to check that the
        // job title is not repeated.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                .withValue(Organization.COMPANY, "Initech").withValue(Organization.TITLE, "CTO").build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        ContactListHelper helper = ContactListHelper.Companion.getInstance(app);
        // Passing null asks for every contact. The distinct e-mails are joined with "; " in the
        // order first seen, and the duplicate is dropped.
        assertEquals("a@x.com; b@x.com", helper.getAllEmails(null).get(id));
        assertEquals("CTO, Initech", helper.getJobTitles(null).get(id));
        // Eve Adams is the only contact in the provider in this test, so she is element 0.
        assertEquals("Eve Adams", helper.getAllContacts().get(0).getName());
    }

    // The helper reads names and photos for several ids at once.
    @Test
    public void namesAndPhotosForSeveralIds() throws Exception {
        long first = addContact("Lior Ben", a(), a(), null, null, null);
        long second = addContact("Maya Tal", a(), a(), null, null, null);
        addContact("Other One", a(), a(), null, null, null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (long id : new long[]{first, second}) {
            // Photo rows with a two-byte blob are added for the first two contacts only.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, new byte[]{1, 2}).build());
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        ContactListHelper helper = ContactListHelper.Companion.getInstance(app);
        // The third contact is not asked for, so exactly two names come back.
        java.util.Map<Long, String> names = helper.getAllNames(Arrays.asList(first, second));
        assertEquals(2, names.size());
        assertEquals("Maya Tal", names.get(second));
        // The photo lookup takes ids as strings, unlike getAllNames.
        assertEquals(2, helper.getAllPhotos(Arrays.asList(String.valueOf(first), String.valueOf(second))).size());
    }

    // updateContact rewrites the row (the organization joins the job title); a search with a
    // double quote or a dash in it finds the contact.
    @Test
    public void updateContactAndSearchWithQuoteOrDash() throws Exception {
        FtsContactsRepository repository = new FtsContactsRepository(app);
        // The row is inserted under id 7 with only a name, then replaced in full by updateContact.
        repository.insertContact(7, "Dana Levi", T9Utils.getT9Name("Dana Levi"), null);
        repository.updateContact(7, "Dana \"DJ\" Levi", "052-7654321", "dana@work.com", T9Utils.getT9Name("Dana Levi"),
                "Engineer", "Acme", "12 Oak Street", "Met at the fair", 2, "", "");
        // "-1" lists every row, and this is the only one.
        FtsContact row = repository.getFtsContactsList("-1").get(0);
        assertEquals("052-7654321", row.getPhone());
        // The separate title and organization arguments come back joined as "Engineer, Acme".
        assertEquals("Engineer, Acme", row.getJobTitle());
        assertEquals(1, repository.getFtsContactsList("acme").size());
        // The stray double quote in the query must not break the full-text query, and it still
        // finds the name holding "DJ".
        assertEquals(1, repository.getFtsContactsList("dj\"").size());
        // A dash inside the query still matches the stored phone by its start.
        assertEquals(1, repository.getFtsContactsList("052-765").size());
    }

    // In dialer mode (the picker's) a digit query matches name words by the start of their
    // keypad digits and highlights the letters behind them, over characters with no key.
    @Test
    public void t9SearchHighlightsTheNameLetters() throws Exception {
        addContact("O'Brien Li", a(), a(), null, null, null);
        addContact("Dan Smith", a(), a(), null, null, null);
        index();
        SelectContactActivity activity = openPicker();
        SearchView search = openSearch(activity);
        // On the phone keypad 6, 2, 7 and 4 carry O, B, R and I. Only "O'Brien" starts with them;
        // neither "Dan" nor "Smith" does.
        search.setQuery("6274", false);
        RecyclerView list = results(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("O'Brien Li", rowText(list, 0, android.R.id.text1).toString());
        // The apostrophe has no key but sits inside the match, so the highlight covers "O'Bri",
        // five characters for four digits.
        assertEquals("O'Bri", highlighted(rowText(list, 0, android.R.id.text1)));
        // Picker rows show no call icon.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.call_image_view).getVisibility());

        assertEquals("326 54", T9Utils.getT9Name("Dan Li"));
        assertEquals("ABC", T9Utils.createEnglishT9()[1]);
        assertEquals(12, T9Utils.createHebrewT9().length);
    }

    // Opening a result keeps it in the recent searches (five, newest first, one per name),
    // shown when the home's search field is empty; a recent entry opens the contact, or puts its
    // name in the field once the contact is gone; the last row clears them.
    @Test
    public void recentSearchesAreKeptShownOpenedAndCleared() throws Exception {
        // The names are Persona Test to Personf Test, so each query "persona" to "personf" matches
        // only one contact.
        long[] ids = new long[6];
        for (int i = 0; i < 6; i++) {
            ids[i] = addContact("Person" + (char) ('a' + i) + " Test", a(), a(), null, null, null);
        }
        index();
        SearchView search = openHomeSearch();
        for (int i = 0; i < 6; i++) {
            search.setQuery("person" + (char) ('a' + i), false);
            // Opening a result starts the details screen with the contact id as the
            // "arg_contact_id" extra, and records the contact as a recent search.
            results(search).getChildAt(0).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(ContactDetailsActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(ids[i], opened.getLongExtra("arg_contact_id", 0));
        }
        // Opening Persona a second time moves it to the front rather than adding a second entry.
        search.setQuery("persona", false);
        results(search).getChildAt(0).performClick();
        shadowOf(app).getNextStartedActivity();

        search.setQuery("", false);
        RecyclerView recent = laidOut(search.getRootView().findViewById(R.id.recent_recyclerView));
        assertEquals(View.VISIBLE, recent.getVisibility());
        // The count is five recent entries plus the clear row at position 5. Trace: the six opens
        // leave f, e, d, c, b (a falls off at five); reopening a gives a, f, e, d, c, and b falls
        // off.
        assertEquals(6, recent.getAdapter().getItemCount());
        String[] expected = {"Persona Test", "Personf Test", "Persone Test", "Persond Test", "Personc Test"};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], rowText(recent, i, R.id.title).toString());
        }
        // Row 1 is Personf, so the details screen opens for ids[5].
        recent.getChildAt(1).performClick();
        assertEquals(ids[5], shadowOf(app).getNextStartedActivity().getLongExtra("arg_contact_id", 0));

        ContactListHelper.Companion.getInstance(app).deleteContact(ids[4]);
        // Row 2 is Persone, whose contact is now deleted. Instead of opening anything, its name is
        // put into the search field.
        recent.getChildAt(2).performClick();
        assertEquals("Persone Test", search.getQuery().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        search.setQuery("", false);
        // Clearing the query shows the recent list again. It is laid out anew before the clear row
        // at position 5 is clicked.
        laidOut(recent).getChildAt(5).performClick();
        assertEquals(View.GONE, recent.getVisibility());
        assertEquals(0, recent.getAdapter().getItemCount());
        // Clearing also empties the stored recent-search file, not only the list on screen.
        assertTrue(((ArrayList<?>) com.milavio.utils.FilesUtils.loadSearchedContactsFromFile()).isEmpty());
    }

    // Long press starts selection; delete asks, then removes the chosen contacts from the
    // provider and the index, and the results follow.
    @Test
    public void deletingSelectedResultsRemovesThemFromProviderAndIndex() throws Exception {
        long first = addContact("Kim One", a(), a(), null, null, null);
        long second = addContact("Kim Two", a(), a(), null, null, null);
        long kept = addContact("Kim Three", a(), a(), null, null, null);
        index();
        SearchView search = openHomeSearch();
        search.setQuery("kim", false);
        RecyclerView list = results(search);
        SearchResultsView view = search.getRootView().findViewById(R.id.searchResultsView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Results are ordered by rank, not by insertion, so each row's contact id is read from the
        // view's items before deciding which rows to pick.
        List<Long> toDelete = Arrays.asList(first, second);
        boolean started = false;
        for (int i = 0; i < 3; i++) {
            long id = view.getItems().get(i).getId();
            if (!toDelete.contains(id)) continue;
            if (!started) {
                // The first chosen row is long-pressed to start selection mode. Later rows only
                // need a tap to join the selection.
                list.getChildAt(i).performLongClick();
                started = true;
            } else {
                list.getChildAt(i).performClick();
            }
        }
        // The action mode is held in a private field, so it is read by reflection to check its
        // title and drive its menu.
        Field modeField = SearchResultsView.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) modeField.get(view);
        assertNotNull(mode);
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // The confirmation is the framework AlertDialog. Its positive button shows the count of
        // contacts to be deleted.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete (2)", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion and the refresh of the results run before the provider and the
        // index are checked.
        idle();

        assertFalse(contactExists(first));
        assertFalse(contactExists(second));
        assertTrue(contactExists(kept));
        List<FtsContact> left = new FtsContactsRepository(app).getFtsContactsList("kim");
        assertEquals(1, left.size());
        assertEquals(kept, left.get(0).getId());
        // The results are laid out again, and only the kept contact is left both in the adapter
        // and in the view's items.
        assertEquals(1, results(search).getAdapter().getItemCount());
        assertEquals(kept, view.getItems().get(0).getId());
    }

    // A long press during selection adds its row to the selection that is already there.
    @Test
    public void longPressDuringSelectionKeepsTheSelectedRows() throws Exception {
        addContact("Lee One", a(), a(), null, null, null);
        addContact("Lee Two", a(), a(), null, null, null);
        index();
        SearchView search = openHomeSearch();
        search.setQuery("lee", false);
        RecyclerView list = results(search);
        list.getChildAt(0).performLongClick();
        // This second long press happens while selection mode is active. The title "2 selected"
        // proves the first row stayed selected.
        list.getChildAt(1).performLongClick();
        Field modeField = SearchResultsView.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) modeField.get(search.getRootView().findViewById(R.id.searchResultsView));
        assertEquals("2 selected", mode.getTitle().toString());
    }

    // The call icon dials a single number, offers a choice for several (the default number
    // alone when one is set); in the picker's dialer mode a contact with none says so.
    @Test
    public void callIconDialsOrOffersAChoiceOrSaysThereIsNone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        long single = addContact("Zed Single", a("+972 50-1112222"), a(), null, null, null);
        // The first two numbers hold the same digits in different formatting.
        // getDialingPhoneNumber returns two entries, so numbers that differ only in formatting
        // count as one.
        long several = addContact("Zed Several", a("050-3333333", "050 333 3333", "03-4444444"), a(), null, null, null);
        addContact("Zed None", a(), a("none@x.com"), null, null, null);
        index();
        SearchView search = openHomeSearch();

        search.setQuery("zed single", false);
        results(search).getChildAt(0).findViewById(R.id.call_image_view).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // A single number is dialed directly, with the number kept as written.
        assertEquals("+972 50-1112222", call.getData().getSchemeSpecificPart());

        ArrayList<ContactPhone> numbers = ContactsLogic.getInstance().getDialingPhoneNumber(app, several);
        assertEquals(2, numbers.size());
        search.setQuery("zed several", false);
        results(search).getChildAt(0).findViewById(R.id.call_image_view).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Several numbers open a chooser. Item 1 is the land line, which is dialed.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser.getListView()).performItemClick(1);
        assertEquals("tel:03-4444444", shadowOf(app).getNextStartedActivity().getData().toString());

        android.content.ContentValues primary = new android.content.ContentValues();
        primary.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
        // Marking that data row super-primary makes it the default. After that, only the default
        // number is returned for dialing.
        resolver.update(ContactsContract.Data.CONTENT_URI, primary, Phone.NUMBER + "=?", new String[]{"03-4444444"});
        numbers = ContactsLogic.getInstance().getDialingPhoneNumber(app, several);
        assertEquals(1, numbers.size());
        assertEquals("03-4444444", numbers.get(0).getNumber());

        search.setQuery("none", false);
        // "none" matches the e-mail of the contact without numbers. Its home row hides the call
        // icon instead of offering a call.
        assertEquals(View.GONE, results(search).getChildAt(0).findViewById(R.id.call_image_view).getVisibility());
        SelectContactActivity picker = openPicker();
        openSearch(picker).setQuery("none", false);
        // In the picker, tapping that contact shows a toast and starts no activity.
        results(picker).getChildAt(0).performClick();
        assertEquals("No phone numbers", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // The picker lists the contacts by name and returns the chosen one's id.
    @Test
    public void pickerListsContactsAndReturnsTheChosenId() throws Exception {
        SelectContactActivity empty = openPicker();
        // This check runs before any contact is added, so the picker shows its empty layout.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_layout).getVisibility());

        addContact("Yael B", a(), a(), null, null, null);
        long chosen = addContact("Avi A", a(), a(), null, null, null);
        // A new picker is built because the first one loaded while the provider was still empty.
        ActivityController<SelectContactActivity> controller = Robolectric.buildActivity(SelectContactActivity.class).setup();
        idle();
        SelectContactActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The list is sorted by name, so "Avi A" comes first although it was added second.
        assertEquals("Avi A", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen contact's id comes back under SELECTED_CONTACT_ARG with RESULT_OK, and the
        // picker finishes.
        assertEquals(chosen, shadowOf(activity).getResultIntent().getLongExtra(SelectContactActivity.SELECTED_CONTACT_ARG, 0));
    }

    /** The contacts stand-in that keeps each cursor it hands out with its selection. */
    public static class CursorKeepingProvider extends ContactsProviderStub {
        /**
         * The two lists run in parallel: index i in both describes the same query. They are
         * static, so they outlive a test unless cleared.
         */
        static final List<Cursor> cursors = new ArrayList<>();
        static final List<String> selections = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            selections.add(selection);
            return cursor;
        }

        /**
         * Counts the cursors returned for exactly this selection that are still open. The argument
         * must not be null, though recorded selections may be.
         */
        static int open(String selection) {
            int open = 0;
            for (int i = 0; i < cursors.size(); i++) {
                if (selection.equals(selections.get(i)) && !cursors.get(i).isClosed()) open++;
            }
            return open;
        }
    }

    private ContactDetailsActivity openDetails(long id) {
        // The details screen gets the contact both as a data URI and as the "arg_contact_id"
        // extra.
        Intent intent = new Intent(app, ContactDetailsActivity.class)
                .setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)))
                .putExtra("launched_from_simpler", true).putExtra("arg_contact_id", id);
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> rows(Activity activity, int layoutId) {
        LinearLayout layout = activity.findViewById(layoutId);
        List<String> texts = new ArrayList<>();
        // A hidden section counts as having no rows.
        if (layout.getVisibility() != View.VISIBLE) return texts;
        // Child 0 is skipped, and rows are read from index 1. So elsewhere child 1 is the first
        // row of a section and child 2 its second.
        for (int i = 1; i < layout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) layout.getChildAt(i);
            TextView title = row.findViewById(R.id.title_text_view);
            TextView subtitle = row.findViewById(R.id.subtitle_text_view);
            // A row reads "title | subtitle" when its subtitle is visible, and just the title when
            // it is not.
            texts.add(title.getText() + (subtitle.getVisibility() == View.VISIBLE ? " | " + subtitle.getText() : ""));
        }
        return texts;
    }

    // The details show every field; the star toggles favourite in the provider; a number
    // dials; share sends the vCard; edit opens the editor; delete asks, then removes the contact.
    @Test
    public void detailsShowFieldsToggleFavoriteShareEditAndDelete() throws Exception {
        // The static lists may hold cursors from an earlier test, which would distort the
        // open-cursor counts.
        CursorKeepingProvider.cursors.clear();
        CursorKeepingProvider.selections.clear();
        // This provider is registered for the contacts authority before any contact is written, so
        // every later query in this test goes through it and is recorded.
        Robolectric.setupContentProvider(CursorKeepingProvider.class, ContactsContract.AUTHORITY);
        long id = addContact("Noa Gold", a("050-5555555", "03-6666666"), a("noa@gold.com"), "Goldco", "Owner", "1 Main St");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Event, website and note rows are added so that every section of the details screen has
        // content.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, "1990-03-07")
                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.URL, "gold.com").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, id)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, "Met at the fair").build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);

        ContactDetailsActivity activity = openDetails(id);
        assertEquals("Noa Gold", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("050-5555555 | Mobile", "03-6666666 | Mobile"), rows(activity, R.id.phones_layout));
        assertEquals(Arrays.asList("noa@gold.com | Work"), rows(activity, R.id.emails_layout));
        assertEquals(Arrays.asList("Goldco | Owner"), rows(activity, R.id.organization_layout));
        assertEquals(Arrays.asList("1 Main St | Home"), rows(activity, R.id.address_layout));
        // The stored date "1990-03-07" is shown as "March 07, 1990", with its type label
        // "Birthday".
        assertEquals(Arrays.asList("March 07, 1990 | Birthday"), rows(activity, R.id.events_layout));
        assertEquals(Arrays.asList("gold.com"), rows(activity, R.id.websites_layout));
        assertEquals(Arrays.asList("Met at the fair"), rows(activity, R.id.notes_layout));
        // The first pass closes its cursor of each section: only the loader's stays open.
        for (String selection : a(ContactDetailsFragmentOld.ContactPhonesQuery.SELECTION, ContactDetailsFragmentOld.ContactEmailsQuery.SELECTION,
                ContactDetailsFragmentOld.ContactOrganizationQuery.SELECTION, ContactDetailsFragmentOld.ContactAddressQuery.SELECTION)) {
            assertEquals(selection, 1, CursorKeepingProvider.open(selection));
        }

        // The floating button toggles the favourite flag. After one click, STARRED reads 1 in the
        // provider.
        activity.findViewById(R.id.fab).performClick();
        try (Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                new String[]{ContactsContract.Contacts.STARRED}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }

        ((LinearLayout) activity.findViewById(R.id.websites_layout)).getChildAt(1).performClick();
        assertEquals("http://gold.com", shadowOf(app).getNextStartedActivity().getData().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_share_contact);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share starts a chooser, and the vCard intent itself is carried in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-vcard", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith(ContactsContract.Contacts.CONTENT_VCARD_URI.toString()));

        shadowOf(activity).clickMenuItem(R.id.menu_edit_contact);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());

        shadowOf(activity).clickMenuItem(R.id.menu_delete_contact);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming starts the delete. The activity finishes, and the contact disappears from the
        // provider once the background work ends.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The backup and then the delete run on the background thread.
        for (int i = 0; i < 200 && contactExists(id); i++) Thread.sleep(25);
        assertFalse(contactExists(id));
        assertTrue(activity.isFinishing());
    }

    // A long press makes a number the default; a Contact passed as an object
    // (no provider id) shows its labels, not type codes, and starts no loaders; no input closes.
    @Test
    public void defaultNumberContactObjectAndMissingInput() throws Exception {
        long id = addContact("Tal Ron", a("050-7777777", "03-8888888"), a(), null, null, null);
        ContactDetailsActivity activity = openDetails(id);
        LinearLayout phones = activity.findViewById(R.id.phones_layout);
        // Child 2 is the second phone row, "03-8888888". Long-pressing it makes it the default, so
        // it comes first for dialing.
        phones.getChildAt(2).performLongClick();
        idle();
        assertEquals("03-8888888", ContactsLogic.getInstance().getDialingPhoneNumber(app, id).get(0).getNumber());

        // This contact has no provider id and is passed to the screen as an object under
        // "arg_contact_object".
        Contact contact = new Contact();
        contact.setDisplayName("Object Only");
        ArrayList<ContactPhone> numbers = new ArrayList<>();
        // The label "Work" is given alongside TYPE_WORK, and the row must show the label text.
        numbers.add(new ContactPhone("123", "Work", Phone.TYPE_WORK, 0));
        contact.setPhones(numbers);
        Intent intent = new Intent(app, ContactDetailsActivity.class).putExtra("arg_contact_object", contact);
        ContactDetailsActivity objectScreen = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        idle();
        assertEquals("Object Only", objectScreen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("123 | Work"), rows(objectScreen, R.id.phones_layout));
        assertFalse(objectScreen.isFinishing());

        // With neither an id nor an object in the intent, the screen finishes during setup.
        ContactDetailsActivity none = Robolectric.buildActivity(ContactDetailsActivity.class).setup().get();
        assertTrue(none.isFinishing());
    }

    // The index behind the home holds the provider's contacts and answers searches through
    // its listener; results published by ContactsLogic reach the registered handlers.
    @Test
    public void contactsIndexSearchesAndPublishesResults() throws Exception {
        addContact("Rina Katz", a("054-1234567"), a("rina@katz.net"), null, null, null);
        addContact("Uri Bar", a(), a(), null, null, null);
        final List<SearchResult<AlgoContact>> heard = new ArrayList<>();
        // The listener records each result and passes it on to ContactsLogic, which forwards it to
        // the registered UI handlers.
        IndexListener<AlgoContact> listener = new IndexListener<AlgoContact>() {
            @Override
            public void searchResult(Index<AlgoContact> index, SearchResult<AlgoContact> result, SearchQuery query) {
                heard.add(result);
                ContactsLogic.getInstance().publishContactsSearchResults(index, result, query);
            }

            @Override
            public void batchSearchResults(Index<AlgoContact> index, List<SearchResult<AlgoContact>> results, List<SearchQuery> queries) {
            }

            @Override
            public void publishChangesResult(Index<AlgoContact> index, String name, boolean success) {
            }
        };
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // The handler is registered before the searches, and unregistered after the idle so that
        // ContactsLogic holds no handler into other tests.
        ContactsLogic.getInstance().registerUiHandler(handler);
        Index<AlgoContact> index = IndexLogic.getInstance().createIndex(app, listener);
        index.asyncSearch(new SearchQuery("katz"));
        index.asyncSearch(new SearchQuery("1234567"));
        // Both asynchronous searches deliver their results through the main looper, so idling is
        // needed before checking them.
        idle();
        ContactsLogic.getInstance().unRegisterUiHandler(handler);
        assertEquals(2, heard.size());
        assertEquals("Rina Katz", heard.get(0).getHits().get(0).getDisplayName());
        // Only Rina's phone contains "1234567", so the second search has one hit.
        assertEquals(1, heard.get(1).getHits().size());
        // Each search publishes exactly one message, of kind CONTACTS_SEARCH_RESULTS, carrying the
        // same result object the listener heard.
        assertEquals(2, messages.size());
        assertEquals(ContactsLogic.CONTACTS_SEARCH_RESULTS, messages.get(0).what);
        assertEquals(heard.get(0), messages.get(0).obj);
        // Creating the index also filled the full-text table with both provider contacts.
        assertEquals(2, new FtsContactsRepository(app).getFtsContactsList("-1").size());
    }
}
