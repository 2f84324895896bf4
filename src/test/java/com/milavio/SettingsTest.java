/*
 * Exercises settings screens and the preferences behind them under Robolectric: display language,
 * which accounts' contacts are shown, the rate dialog, the other-apps promo view, the duplicate
 * ignore-map file, contact colours, the SettingsActivity rows and sections, dark mode, theme
 * colour, and the fragment-container host. setUp registers the contacts and call log provider
 * stubs, clears the ContactListHelper singleton through reflection, grants contact permissions and
 * resets AccountsLogic. This way contacts a test inserts are read from this test's providers.
 * Contacts are written as raw contacts plus data rows through the content resolver. The settings
 * list is measured and laid out by hand so that view holders exist for the row positions the tests
 * click.
 */
package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.logic.AccountsLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.model.helpers.local.ContactListHelper;
import com.milavio.ui.activities.ContactsToDisplayActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.activities.SettingsActivity;
import com.milavio.ui.fragments.settings.LocalizationFragment;
import com.milavio.ui.fragments.settings.SettingsContainerFragment;
import com.milavio.ui.views.AppsPromoView;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application; its content resolver reaches the provider stubs registered in
     * setUp.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        HostParts.register();
        Field helper = ContactListHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // Setting the static "instance" field to null makes the next getInstance build a new
        // helper for this test.
        helper.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AccountsLogic.getInstance().resetLogic();
    }

    /**
     * Inserts a raw contact under the given account type and name (both null for a local contact),
     * takes its id from the returned URI, and adds a structured-name row plus an optional phone
     * row.
     */
    private void addRawContact(String type, String name, String displayName, String phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, type);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, name);
        long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
        addData(rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
        // With a null phone no phone row is added, so the contact counts as one without a phone
        // number when that filter is on.
        if (phone != null) addData(rawId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
    }

    /**
     * Adds one Data row for the raw contact, typed by its MIME type and carrying a single column
     * value.
     */
    private void addData(long rawId, String mimeType, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(column, value);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private List<String> listedNames() {
        // Resets AccountsLogic before reading, as setUp does, then sorts the names so the
        // comparison does not depend on query order.
        AccountsLogic.getInstance().resetLogic();
        List<String> names = new ArrayList<>();
        for (FtsContact contact : ContactListHelper.Companion.getInstance(app).getAllContacts()) names.add(contact.getName());
        java.util.Collections.sort(names);
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The display language list saves the choice and the screen comes back in it. */
    @Test
    public void displayLanguageIsSavedAndShown() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LocalizationFragment()).commitNow();
        ListView list = activity.findViewById(R.id.list_view);
        // One list row per LOCALIZATIONS entry, with the device language first.
        assertEquals(SettingsLogic.LOCALIZATIONS.length, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.Device_language), list.getAdapter().getItem(0));
        assertEquals("Español", list.getAdapter().getItem(2));
        // Position 2 with id 2, the row checked above.
        list.performItemClick(list, 2, 2);
        assertEquals("es", SettingsLogic.getInstance().getLocalizationPref());
        assertEquals("es", SettingsLogic.getInstance().getLocalization().getLanguage());
        // the device's language again clears the choice
        SettingsLogic.getInstance().saveLocalization("");
        assertNull(SettingsLogic.getInstance().getLocalizationPref());
    }

    /** The chosen accounts are saved, and a contact shows only when one of its accounts is chosen. */
    @Test
    public void contactsToDisplaySavesTheChosenAccounts() {
        addRawContact("com.google", "a@example.org", "Ann", "555 0101");
        addRawContact("com.google", "a@example.org", "Bob", null);
        addRawContact(null, null, "Cid", "555 0102");
        ContactsToDisplayActivity activity = Robolectric.buildActivity(ContactsToDisplayActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        // A row's text starts with the account name followed by a line break.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("a@example.org\n"));
        // Unticks the second row, the local account.
        list.performItemClick(list, 1, 1);
        activity.findViewById(R.id.save_button).performClick();
        assertTrue(activity.isFinishing());

        SettingsLogic logic = SettingsLogic.getInstance();
        assertEquals(new HashSet<>(java.util.Collections.singleton("com.google:a@example.org")), logic.getContactsToDisplay());
        // The key for a contact with no account, built the same way as the stored keys.
        HashSet<String> local = new HashSet<>(java.util.Collections.singleton(AccountsLogic.getAccountKey(null, null)));
        assertFalse(logic.isContactDisplayed(local));
        // A contact shows when any one of its account keys is chosen, even alongside ":".
        assertTrue(logic.isContactDisplayed(new HashSet<>(java.util.Arrays.asList("com.google:a@example.org", ":"))));
        assertEquals(app.getString(R.string.Customized), logic.getAdvancedItemSubtitle(app,
                com.milavio.ui.fragments.settings.SettingsOption.CONTACTS_TO_DISPLAY));
        // the contact lists follow the choice (and the "only with phones" option)
        assertEquals(java.util.Arrays.asList("Ann", "Bob"), listedNames());
        logic.saveShowOnlyContactsWithPhoneNumber(true);
        // Of the shown contacts only the first has a phone row.
        assertEquals(java.util.Arrays.asList("Ann"), listedNames());
        logic.saveShowOnlyContactsWithPhoneNumber(false);

        // all checked again: no filter
        activity = Robolectric.buildActivity(ContactsToDisplayActivity.class).setup().get();
        list = activity.findViewById(R.id.list_view);
        // Reopening restores the saved choice, so the local row starts unticked.
        assertFalse(list.isItemChecked(1));
        list.performItemClick(list, 1, 1);
        activity.findViewById(R.id.save_button).performClick();
        // With every account ticked the saved choice is null.
        assertNull(logic.getContactsToDisplay());
        assertTrue(logic.isContactDisplayed(local));
        assertEquals(java.util.Arrays.asList("Ann", "Bob", "Cid"), listedNames());
    }

    /** The rate dialog comes after the counted actions; a face leads to its panel and its action. */
    @Test
    public void rateDialogAfterTheCountedActions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateLogic rate = RateLogic.getInstance();
        // Counts RATE_AFTER_ACTIONS − 1 actions, one short of the threshold, so the dialog must
        // not show yet.
        for (int i = 1; i < RateLogic.RATE_AFTER_ACTIONS; i++) rate.increaseUserActions();
        assertFalse(rate.showRateDialogIfNeeded(activity));
        rate.increaseUserActions();
        assertTrue(rate.showRateDialogIfNeeded(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View questionLayout = dialog.findViewById(R.id.question_layout);
        assertEquals(View.VISIBLE, questionLayout.getVisibility());
        // "Never show again" is hidden the first time the dialog is shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.never_show_textView).getVisibility());

        dialog.findViewById(R.id.positive_imageView).performClick();
        // Lets the panel switch run for a second before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.positive_layout).getVisibility());
        assertEquals(View.GONE, questionLayout.getVisibility());
        dialog.findViewById(R.id.rate_button).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store intent's data names this app's package.
        assertEquals("market://details?id=com.milavio.contacts", store.getDataString());
        // rated: never again
        for (int i = 0; i < RateLogic.RATE_AFTER_ACTIONS; i++) rate.increaseUserActions();
        assertFalse(rate.showRateDialogIfNeeded(activity));
    }

    @Test
    public void rateDialogDismissAsksAgainLaterAndFeedbackWritesAnEmail() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateLogic rate = RateLogic.getInstance();
        for (int i = 0; i < RateLogic.RATE_AFTER_ACTIONS; i++) rate.increaseUserActions();
        assertTrue(rate.showRateDialogIfNeeded(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel_imageView).performClick();
        assertFalse(dialog.isShowing());
        // Dismissal resets the wait: the dialog does not come back until the actions are counted
        // again.
        assertFalse(rate.showRateDialogIfNeeded(activity));
        for (int i = 0; i < RateLogic.RATE_AFTER_ACTIONS; i++) rate.increaseUserActions();
        assertTrue(rate.showRateDialogIfNeeded(activity));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // shown a second time: "never show again" is offered
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.never_show_textView).getVisibility());
        dialog.findViewById(R.id.negative_imageView_1).performClick();
        // Lets the switch to the negative panel finish before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.negative_layout).getVisibility());
        dialog.findViewById(R.id.send_feedback_textView).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
        for (int i = 0; i < RateLogic.RATE_AFTER_ACTIONS; i++) rate.increaseUserActions();
        assertFalse(rate.showRateDialogIfNeeded(activity));
    }

    /** The other apps of the family fill the slots; a tap names the app's package. */
    @Test
    public void moreAppsListsTheOtherApps() {
        // Collects the package names reported by the view's click listener.
        final List<String> clicked = new ArrayList<>();
        AppsPromoView view = new AppsPromoView(app, new AppsPromoView.OnAppsPromoClickListener() {
            @Override
            public void onAppPromoClick(String appPackage) {
                clicked.add(appPackage);
            }
        });
        // The first and third slots are shown, and the second holds the backup app, whose package
        // a click reports.
        LinearLayout second = view.findViewById(R.id.layout02);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout01).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout03).getVisibility());
        assertEquals(app.getString(R.string.Easy_backup), ((TextView) second.findViewById(R.id.app_name)).getText().toString());
        second.performClick();
        assertEquals("com.milavio.backup", clicked.get(0));
    }

    /** The reset of ignored duplicates deletes the ignore-map file; the contact colour setting colours avatars. */
    @Test
    public void ignoreMapFileAndContactColour() {
        HashMap<Long, HashSet<Long>> ignore = new HashMap<>();
        ignore.put(1L, new HashSet<>(java.util.Collections.singleton(2L)));
        FilesUtils.saveMergeIgnoreMapToFile(ignore);
        assertEquals(ignore, FilesUtils.loadMergeIgnoreMapFromFile());
        FilesUtils.saveMergeIgnoreMapToFile(null);
        assertNull(FilesUtils.loadMergeIgnoreMapFromFile());
        assertFalse(new File(app.getFilesDir(), "merge_ignore_map").exists());

        SettingsLogic.getInstance().saveToPrefsContactColor(SettingsLogic.ContactColorEnum.THEME_COLOR);
        SettingsLogic.getInstance().setThemeColor("green");
        UiUtils.initContactColor();
        // With the theme-colour mode every contact id, here 7, gets the theme's green.
        assertEquals(app.getColor(R.color.theme_green), UiUtils.getContactDetailsPrimaryColor(7, false));
        SettingsLogic.getInstance().saveToPrefsContactColor(SettingsLogic.ContactColorEnum.MIX);
        UiUtils.initContactColor();
        // In the mixed mode neighbouring ids 7 and 8 get different colours.
        assertFalse(UiUtils.getContactDetailsPrimaryColor(7, false) == UiUtils.getContactDetailsPrimaryColor(8, false));
    }

    /**
     * Idles first so pending fragment and adapter work is done. Then it measures and lays out at
     * 1080 × 5000, tall enough for every row to get a view holder; a row that is not laid out has
     * no holder to find.
     */
    private static RecyclerView list(SettingsActivity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static View row(SettingsActivity activity, int position) {
        // Lays the list out again on each call, so the row reflects the current adapter after any
        // click.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String subtitle(SettingsActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.subtitle_text_view)).getText().toString();
    }

    /**
     * Precondition: the latest dialog is the item list opened by the previous row click; item is
     * the index in that list.
     */
    private static void choose(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** The contacts app's rows; a section opens; options persist, show and report 680. */
    @Test
    public void settingsRowsSectionsAndOptions() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The top list has 11 rows; sections open from rows 5 to 10.
        assertEquals(11, list(activity).getAdapter().getItemCount());
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Contacts", subtitle(activity, 2));
        row(activity, 2).performClick();
        choose(3);
        // The fourth startup choice is stored as -1 and shown as "Last used screen".
        assertEquals(-1, SettingsLogic.getInstance().getStartupScreen());
        assertEquals("Last used screen", subtitle(activity, 2));

        // section 2, Contacts: sort order (680) and a checkbox
        row(activity, 7).performClick();
        idle();
        assertEquals("Contacts", activity.getSupportActionBar().getTitle().toString());
        // The Contacts section has 5 rows: the accounts to show first and the phone-only checkbox
        // last.
        assertEquals(5, list(activity).getAdapter().getItemCount());
        row(activity, 1).performClick();
        choose(1);
        assertEquals(1, SettingsLogic.getInstance().getSortOrder());
        assertEquals("Last name", subtitle(activity, 1));
        // Changing the sort order sets this result code on the activity.
        assertEquals(680, shadowOf(activity).getResultCode());
        assertFalse(SettingsLogic.getInstance().getShowOnlyContactsWithPhones());
        row(activity, 4).performClick();
        // A click on the checkbox row toggles the preference directly, with no dialog.
        assertTrue(SettingsLogic.getInstance().getShowOnlyContactsWithPhones());
        idle();
        assertTrue(((android.widget.CompoundButton) row(activity, 4).findViewById(R.id.checkbox)).isChecked());
        row(activity, 0).performClick();
        assertEquals("com.milavio.ui.activities.ContactsToDisplayActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // back, section 1: caller ID off turns its two options off and disables them
        activity.onBackPressed();
        // Row 6 opens the caller ID section; its first row switches caller ID off, which also
        // turns off and disables the two options under it.
        row(activity, 6).performClick();
        row(activity, 0).performClick();
        assertFalse(SettingsLogic.getInstance().getShowUnknownCallers());
        assertFalse(SettingsLogic.getInstance().getShowCallerDetailsWhenFinish());
        assertFalse(row(activity, 1).isClickable());

        // back, section 4: default account, accounts searched, reset ignored duplicates, accuracy
        activity.onBackPressed();
        // The account choices come from the contacts present when the dialog opens, so the
        // accounts are added first.
        addRawContact("com.google", "a@example.org", "Ann", null);
        addRawContact(null, null, "Cid", null);
        row(activity, 9).performClick();
        row(activity, 0).performClick();
        choose(1);
        // The second account choice is the local one, stored as ":" and shown as "Phone".
        assertEquals(":", SettingsLogic.getInstance().getDefaultAccountKey(activity));
        assertEquals(activity.getString(R.string.Phone), subtitle(activity, 0));
        row(activity, 1).performClick();
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        accounts.measure(0, 0);
        // The dialog's list is laid out by hand, like the settings list, before its item is
        // clicked.
        accounts.layout(0, 0, 1080, 1000);
        // Unticks the first account, the Google one, leaving only the local account searched.
        accounts.performItemClick(accounts, 0, 0);
        assertFalse(SettingsLogic.getInstance().isAccountSelected(activity, "com.google:a@example.org"));
        assertTrue(SettingsLogic.getInstance().isAccountSelected(activity, ":"));
        activity.onBackPressed();
        HashMap<Long, HashSet<Long>> ignore = new HashMap<>();
        ignore.put(1L, new HashSet<>(java.util.Collections.singleton(2L)));
        // Writes a map so that the reset row has something to delete.
        FilesUtils.saveMergeIgnoreMapToFile(ignore);
        row(activity, 9).performClick();
        row(activity, 4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button keeps the file unchanged.
        assertEquals(ignore, FilesUtils.loadMergeIgnoreMapFromFile());
        row(activity, 4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button deletes the file.
        assertNull(FilesUtils.loadMergeIgnoreMapFromFile());
        row(activity, 3).performClick();
        choose(2);
        // The third accuracy choice is stored as 2.
        assertEquals(2, SettingsLogic.getInstance().getSimilarNamesAccuracy());

        // back, section 5: switching duplicate notifications off asks first
        activity.onBackPressed();
        row(activity, 10).performClick();
        row(activity, 0).performClick();
        // Switching notifications off asks for confirmation, so the preference stays on until the
        // positive button is clicked.
        assertTrue(SettingsLogic.getInstance().getNotifyDuplicates());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SettingsLogic.getInstance().getNotifyDuplicates());
        row(activity, 0).performClick();
        // Switching back on needs no confirmation.
        assertTrue(SettingsLogic.getInstance().getNotifyDuplicates());

        // back, section 3: the primary T9 language clears an equal secondary one
        activity.onBackPressed();
        row(activity, 8).performClick();
        // The secondary language is set first so the primary choice below equals it.
        SettingsLogic.getInstance().saveToPrefsSecondaryT9Language(SettingsLogic.T9Letters.HEBREW);
        row(activity, 2).performClick();
        choose(1);
        assertEquals("HEBREW", SettingsLogic.getInstance().getFromPrefsPrimaryT9Language());
        // Choosing the same language as primary resets the secondary one to NONE.
        assertEquals("NONE", SettingsLogic.getInstance().getFromPrefsSecondaryT9Language());
    }

    /** The display language row opens the list; a choice shows the screen in that language. */
    @Test
    public void displayLanguageChangesTheTexts() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(activity, 1).performClick();
        idle();
        assertEquals("Display language", activity.getSupportActionBar().getTitle().toString());
        SettingsLogic.getInstance().saveLocalization("es");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Ajustes", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Idioma", ((TextView) row(activity, 1).findViewById(R.id.title_text_view)).getText().toString());
        SettingsLogic.getInstance().saveLocalization("");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
    }

    /** Dark mode and the theme colour change the screens; the theme asks for a sign-in when configured. */
    @Test
    public void darkModeAndThemeColour() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        row(activity, 5).performClick();
        row(activity, 1).performClick();
        choose(1);
        assertEquals("DARK", SettingsLogic.getInstance().getDarkThemePref());
        assertTrue(activity.isFinishing());
        assertEquals(680, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(activity.getColor(R.color.background_dark),
                ((ColorDrawable) activity.findViewById(R.id.recyclerView).getBackground()).getColor());
        row(activity, 5).performClick();
        row(activity, 0).performClick();
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        // The grid of colour swatches is found by walking the dialog's view tree.
        GridLayout grid = findGrid(colours.getWindow().getDecorView());
        FilesUtils.saveToPreferences(RemoteConfigLogic.FORCE_LOGIN_FOR_CHANGE_THEME, true);
        // The second swatch is the green one, as the later assertions show; with forced login it
        // only starts the login sheet.
        grid.getChildAt(1).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginBottomSheetActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("change_theme_color", login.getStringExtra("extra_came_from"));
        assertEquals("blue", SettingsLogic.getInstance().getThemeColor());
        FilesUtils.saveToPreferences(RemoteConfigLogic.FORCE_LOGIN_FOR_CHANGE_THEME, false);
        grid.getChildAt(1).performClick();
        assertEquals("green", SettingsLogic.getInstance().getThemeColor());
        assertEquals(activity.getColor(R.color.theme_green), SettingsLogic.getPrimaryColor());
        assertTrue(activity.isFinishing());
        assertEquals(680, shadowOf(activity).getResultCode());
    }

    /**
     * Depth-first search that returns the first GridLayout found, or null when the tree has none.
     */
    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) return (GridLayout) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridLayout grid = findGrid(group.getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    /** The older host shows the settings list and follows its children's titles. */
    @Test
    public void olderSettingsHost() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsContainerFragment container = new SettingsContainerFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, container).commitNow();
        idle();
        assertEquals(11, ((RecyclerView) container.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        Fragment localization = new LocalizationFragment();
        container.getChildFragmentManager().beginTransaction().replace(R.id.settings_fragment_container, localization)
                .addToBackStack(null).commit();
        idle();
        assertEquals("Display language", activity.getSupportActionBar().getTitle().toString());
        container.getChildFragmentManager().popBackStackImmediate();
        idle();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
    }
}
