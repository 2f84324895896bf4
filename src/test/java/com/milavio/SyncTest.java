/*
 * Robolectric tests drive SyncActivity end to end. Each test seeds the device's contacts through
 * the ContactsContract provider. It points the app's base URL preference at a BackendServer
 * started on a free port, and serves Facebook pictures from a local HttpServer. Helpers sign the
 * app in by posting to the server's sign-up endpoint and saving the returned JWT through
 * UserManager; they sign in to Facebook by installing an AccessToken and a fixed friends list on
 * GraphRequest. Results that show up later are waited for with await, which polls while idling the
 * main looper. tearDown clears the static Facebook state and stops both servers.
 */
package com.milavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milavio.contacts.R;
import com.milavio.data.SimplerUser;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SyncLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.SyncActivity;
import com.milavio.ui.fragments.FacebookFriendsFragment;
import com.milavio.utils.AESCrypt;
import com.milavio.utils.FilesUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import host.BackendServer;

/** The photos and updates tool and the Facebook friends, against the in-process backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Bytes the picture host serves for /dana.png; the first test expects exactly these bytes as
     * Dana's stored photo.
     */
    private static final byte[] DANA_PHOTO = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentResolver resolver;
    private BackendServer server;
    private HttpServer pictures;

    @Before
    public void setUp() throws Exception {
        HostParts.register();
        resolver = app.getContentResolver();
        // Grants the contacts permissions up front so that the app's permission checks pass when
        // it reads and writes the provider.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Port 0 lets the system choose a free port, and getBaseUrl then reports the address
        // actually bound.
        server = BackendServer.start(0);
        // Stores the local server's URL under base_url_ plus the current environment's name, the
        // key the app reads its backend address from, so the code under test talks to this server.
        FilesUtils.saveToPreferences("base_url_" + PackageLogic.getInstance().getEnvironment().name(), server.getBaseUrl());
        // Facebook's picture host: one picture, anything else is not found
        pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pictures.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/dana.png");
            // A length of -1 tells HttpServer there is no body, so a 404 goes out empty; for a 200
            // the exact length is declared before the bytes are written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? DANA_PHOTO.length : -1);
            if (found) exchange.getResponseBody().write(DANA_PHOTO);
            // Closing the exchange completes the response; the app's download would otherwise wait
            // for more data.
            exchange.close();
        });
        pictures.start();
        SyncLogic.getInstance().killLogic();
    }

    @After
    public void tearDown() {
        // The access token and the friends list are held statically, so they are cleared here or
        // the next test would begin signed in to Facebook.
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.setMyFriendsForTest(null);
        server.stop();
        // stop(0) shuts the picture host down at once, without waiting for open exchanges to
        // finish.
        pictures.stop(0);
    }

    /**
     * Polls the condition for up to 15 seconds and fails with "timed out" past that. Between tries
     * it idles the main looper so posted callbacks run, then sleeps 10 ms to give background
     * threads time. The final idle runs whatever was posted by the step that satisfied the
     * condition. A condition that throws fails the test at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Inserts a raw contact with no account, plus its name row and mobile-number row, in one
     * batch. It then returns the aggregate contact id the provider assigned, which is the id that
     * photoOf and SyncLogic.isUpdateSelected take.
     */
    private long addContact(String name, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        // Result 0 is the raw contact insert; its URI is queried for the CONTACT_ID of the contact
        // it was joined to.
        Uri raw = resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
        try (Cursor c = resolver.query(raw, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Builds a data-row insert whose RAW_CONTACT_ID is a back reference to result 0 of the same
     * batch. That is why the raw contact insert must stay first in ops.
     */
    private static ContentProviderOperation.Builder data(String mimetype) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype);
    }

    /**
     * Returns the photo blob of the contact's Photo data row, or null when the contact has no such
     * row.
     */
    private byte[] photoOf(long contactId) {
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(contactId), Photo.CONTENT_ITEM_TYPE}, null)) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /**
     * Sends body as a UTF-8 POST to the backend and returns the reply text. The
     * AuthenticationToken header is added only when token is non-null. A status of 400 or above
     * makes getInputStream throw, which fails the test.
     */
    private String post(String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("AuthenticationToken", token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Registers a user and returns the jwt of the reply, the value later requests send as
     * AuthenticationToken; a fresh server is started for every test, so the same emails can be
     * signed up again.
     */
    private String signUp(String email) throws Exception {
        String reply = post("api/v1/users/email/sign-up", null, "{\"name\":\"x\",\"email\":\"" + email + "\",\"password\":\"secret1\"}");
        return JsonParser.parseString(reply).getAsJsonObject().get("jwt").getAsString();
    }

    /** Signs this app in (the session the tool sends) and another user's phone sends its own contacts. */
    private void signInWithAFriendsContacts() throws Exception {
        SimplerUser user = new SimplerUser(app, "Me", "me@example.com", 0, "me@example.com");
        user.setToken(signUp("me@example.com"));
        UserManager.Companion.getInstance().saveUser(user);
        String friend = "{\"user_country_code\":\"US\",\"contacts\":[{\"contact_id\":7,\"full_name\":[\"Robert Stone\"],"
                + "\"phones\":[\"+15550001111\"],\"emails\":[\"bob@example.com\"],\"birthday\":\"1990-04-01\"}]}";
        // The encrypted body is posted under the friend's own token, so the server holds it as
        // another user's contacts rather than this app's.
        post("service/1.0/user/authenticated/contact_updates_aes", signUp("friend@example.com"),
                AESCrypt.encrypt("AES_KEY_PLACEHOLDER", friend));
    }

    /**
     * Installs a current Facebook token and two friends whose picture URLs point at the local
     * picture host: Dana's resolves to DANA_PHOTO, and Robert's asks for gone.png, which the host
     * answers with 404.
     */
    private void signInToFacebook() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1"));
        String base = "http://localhost:" + pictures.getAddress().getPort() + "/";
        GraphRequest.setMyFriendsForTest(new JSONArray()
                .put(new JSONObject("{\"id\":\"101\",\"name\":\"Dana Levi\",\"picture\":{\"data\":{\"url\":\"" + base + "dana.png\"}}}"))
                .put(new JSONObject("{\"id\":\"102\",\"name\":\"Robert Stone\",\"picture\":{\"data\":{\"url\":\"" + base + "gone.png\"}}}")));
    }

    /**
     * Reads the subtitle inside one of the activity's row layouts, returning an empty string when
     * the subtitle is hidden, which is how a row with nothing to report is checked.
     */
    private static String subtitle(SyncActivity activity, int row) {
        View layout = activity.findViewById(row);
        TextView subtitle = layout.findViewById(R.id.subtitle_text_view);
        return subtitle.getVisibility() == View.VISIBLE ? subtitle.getText().toString() : "";
    }

    /**
     * Measures and lays out the view at a fixed 1080x1920 so that list and pager children are
     * created; nothing is drawn under Robolectric, so getChildAt would otherwise find no rows.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void photosToolShowsServerUpdatesAndFacebookMatchesAndWritesChosenPhotos() throws Exception {
        // Three contacts: Dana shares a Facebook friend's name, Bob shares the number the friend
        // uploaded, and Ann matches neither.
        long dana = addContact("Dana Levi", "+972501234567");
        long bob = addContact("Bob Stone", "(555) 000-1111");
        addContact("Ann Lee", "+15559990000");
        signInWithAFriendsContacts();
        signInToFacebook();

        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.facebook_layout) != null);
        // Dana by her name (sure), Bob by the name the server knows for his number (possible)
        assertEquals("2 contacts", subtitle(activity, R.id.facebook_layout));
        // Only Bob has a server update; Ann has no match anywhere.
        assertEquals("1 contacts", subtitle(activity, R.id.info_layout));
        assertEquals("", subtitle(activity, R.id.duplicates_layout));
        // the server stored what the tool sent, decrypted
        BackendServer.User me = server.getUserByToken(UserManager.Companion.getInstance().getToken());
        // Three is every contact added above, Ann included even though nothing matches her.
        assertEquals(3, me.updateContacts.size());

        // The updates screen lists Bob alone, showing the server's name, email and birthday for
        // him; clicking his row selects his update by contact id.
        activity.findViewById(R.id.info_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView updates = activity.findViewById(R.id.recyclerView);
        layOut(updates);
        assertEquals(1, updates.getAdapter().getItemCount());
        View row = updates.getChildAt(0);
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.name_text_view)).getText().toString());
        assertEquals("Robert Stone, bob@example.com, 1990-04-01", ((TextView) row.findViewById(R.id.details_text_view)).getText().toString());
        row.performClick();
        assertTrue(SyncLogic.getInstance().isUpdateSelected(bob));

        // Back returns to the tool. The Facebook row then opens the photo chooser, whose button
        // counts the selected photos: only Dana's sure match is selected so far.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.facebook_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button apply = activity.findViewById(R.id.apply_button);
        assertEquals("Apply 1 photos", apply.getText().toString());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        layOut(pager);
        // Page 1 holds the possible matches; the pager is laid out again after the switch so that
        // its list child exists.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        layOut(pager);
        ListView possible = (ListView) pager.getChildAt(1);
        layOut(possible);
        assertEquals(1, possible.getCount());
        // Clicking Bob's possible match, with his contact id as the item id, adds him to the
        // selection, which raises the count to 2.
        possible.performItemClick(possible.getChildAt(0), 0, bob);
        assertEquals("Apply 2 photos", apply.getText().toString());

        // Both pictures are fetched, but only Dana's exists, so the progress text reports 1
        // applied and the 404 leaves Bob without a photo.
        apply.performClick();
        TextView progress = activity.findViewById(R.id.progress_text_view);
        await(() -> progress.getText().toString().equals("1 photos applied"));
        assertArrayEquals(DANA_PHOTO, photoOf(dana));
        // the picture that could not be had is not written as a photo
        assertNull(photoOf(bob));
        // The button is enabled again once the run has finished.
        assertTrue(apply.isEnabled());
    }

    @Test
    public void facebookFriendsListsTheSignedInUsersFriends() throws Exception {
        addContact("Dana Levi", "+972501234567");
        // The extra opens SyncActivity directly on FacebookFriendsFragment instead of the tool's
        // main rows.
        Intent intent = new Intent(app, SyncActivity.class).putExtra(SyncActivity.EXTRA_FRAGMENT, FacebookFriendsFragment.class.getName());
        // nobody signed in to Facebook, no session: no friends, no updates
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        await(() -> activity.findViewById(R.id.list_view) != null);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getCount());
        // Without a session or a Facebook token, both SyncLogic counts stay at 0.
        assertEquals(0, SyncLogic.getInstance().getFacebookPhotosMatchCount());
        assertEquals(0, SyncLogic.getInstance().getUpdatesCount());

        signInToFacebook();
        // A fresh activity after the Facebook sign-in lists both friends in the order GraphRequest
        // returned them.
        SyncActivity signedIn = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        await(() -> signedIn.findViewById(R.id.list_view) != null);
        ListView list = signedIn.findViewById(R.id.list_view);
        layOut(list);
        assertEquals(2, list.getCount());
        assertEquals("Dana Levi", ((TextView) list.getChildAt(0).findViewById(R.id.name_text_view)).getText().toString());
        assertEquals("Robert Stone", ((TextView) list.getChildAt(1).findViewById(R.id.name_text_view)).getText().toString());
        // Clicking Robert, id 102, starts an ACTION_VIEW on his Facebook profile URL.
        list.performItemClick(list.getChildAt(1), 1, 102);
        Intent opened = shadowOf(signedIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.facebook.com/102", opened.getDataString());
        // With the friends loaded, getFacebookPhotosContacts(2) is no longer empty, whereas the
        // earlier match count was 0.
        assertFalse(SyncLogic.getInstance().getFacebookPhotosContacts(2).isEmpty());
    }
}
