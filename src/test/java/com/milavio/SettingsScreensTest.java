package com.milavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.activities.SettingsActivity;
import com.milavio.ui.fragments.settings.LocalizationFragment;
import com.milavio.ui.fragments.settings.SettingsContainerFragment;
import com.milavio.utils.FilesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.HashSet;

/**
 * J36, J38, J40: the settings screens. Waits for MergeLogic (issue 7): move it to
 * src/test/java/com/milavio once SettingsActivity and the settings fragments are in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        HostParts.register();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(SettingsActivity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static View row(SettingsActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String subtitle(SettingsActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.subtitle_text_view)).getText().toString();
    }

    private static void choose(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /** J36: the contacts app's rows; a section opens; options persist, show and report 680. */
    @Test
    public void settingsRowsSectionsAndOptions() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(11, list(activity).getAdapter().getItemCount());
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Contacts", subtitle(activity, 2));
        row(activity, 2).performClick();
        choose(3);
        assertEquals(-1, SettingsLogic.getInstance().getStartupScreen());
        assertEquals("Last used screen", subtitle(activity, 2));

        // section 2, Contacts: sort order (680) and a checkbox
        row(activity, 7).performClick();
        idle();
        assertEquals("Contacts", activity.getSupportActionBar().getTitle().toString());
        assertEquals(5, list(activity).getAdapter().getItemCount());
        row(activity, 1).performClick();
        choose(1);
        assertEquals(1, SettingsLogic.getInstance().getSortOrder());
        assertEquals("Last name", subtitle(activity, 1));
        assertEquals(680, shadowOf(activity).getResultCode());
        assertFalse(SettingsLogic.getInstance().getShowOnlyContactsWithPhones());
        row(activity, 4).performClick();
        assertTrue(SettingsLogic.getInstance().getShowOnlyContactsWithPhones());
        idle();
        assertTrue(((android.widget.CompoundButton) row(activity, 4).findViewById(R.id.checkbox)).isChecked());
        row(activity, 0).performClick();
        assertEquals("com.milavio.ui.activities.ContactsToDisplayActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // back, section 1: caller ID off turns its two options off and disables them
        activity.onBackPressed();
        row(activity, 6).performClick();
        row(activity, 0).performClick();
        assertFalse(SettingsLogic.getInstance().getShowUnknownCallers());
        assertFalse(SettingsLogic.getInstance().getShowCallerDetailsWhenFinish());
        assertFalse(row(activity, 1).isClickable());

        // back, section 4: reset ignored duplicates clears the ignore map; accuracy is saved
        activity.onBackPressed();
        HashMap<Long, HashSet<Long>> ignore = new HashMap<>();
        ignore.put(1L, new HashSet<>(java.util.Collections.singleton(2L)));
        FilesUtils.saveMergeIgnoreMapToFile(ignore);
        row(activity, 9).performClick();
        row(activity, 4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ignore, FilesUtils.loadMergeIgnoreMapFromFile());
        row(activity, 4).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FilesUtils.loadMergeIgnoreMapFromFile());
        row(activity, 3).performClick();
        choose(2);
        assertEquals(2, SettingsLogic.getInstance().getSimilarNamesAccuracy());

        // back, section 5: switching duplicate notifications off asks first
        activity.onBackPressed();
        row(activity, 10).performClick();
        row(activity, 0).performClick();
        assertTrue(SettingsLogic.getInstance().getNotifyDuplicates());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SettingsLogic.getInstance().getNotifyDuplicates());
        row(activity, 0).performClick();
        assertTrue(SettingsLogic.getInstance().getNotifyDuplicates());

        // back, section 3: the primary T9 language clears an equal secondary one
        activity.onBackPressed();
        row(activity, 8).performClick();
        SettingsLogic.getInstance().saveToPrefsSecondaryT9Language(SettingsLogic.T9Letters.HEBREW);
        row(activity, 2).performClick();
        choose(1);
        assertEquals("HEBREW", SettingsLogic.getInstance().getFromPrefsPrimaryT9Language());
        assertEquals("NONE", SettingsLogic.getInstance().getFromPrefsSecondaryT9Language());
    }

    /** J37: the display language row opens the list; a choice shows the screen in that language. */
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

    /** J38: dark mode and the theme colour change the screens; the theme asks for a sign-in when configured. */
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
        GridLayout grid = findGrid(colours.getWindow().getDecorView());
        FilesUtils.saveToPreferences(RemoteConfigLogic.FORCE_LOGIN_FOR_CHANGE_THEME, true);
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

    /** J40: the older host shows the settings list and follows its children's titles. */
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
