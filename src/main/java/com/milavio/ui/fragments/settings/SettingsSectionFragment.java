/*
 * Shows one section of the app's settings as a RecyclerView list and applies the user's changes.
 * onViewCreated reads a RecyclerSectionItem from the fragment arguments, titles the action bar and
 * builds that section's rows through createItemsForSection; the inner adapter binds each row's
 * title, subtitle, checkbox and color swatch from SettingsLogic. A row click goes from the view
 * holder to onSettingClicked, which either flips a stored flag or opens a dialog or another
 * screen. Each handler saves through SettingsLogic and then rebinds the whole list, and several
 * also set a result code on the host activity. A SettingsChangeEvent received over EventBus
 * triggers the same rebind and result code.
 */
package com.milavio.ui.fragments.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.R;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.events.CallerIdEvent;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.RemoteConfigLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.UserManager;
import com.milavio.ui.activities.ContactsToDisplayActivity;
import com.milavio.ui.activities.LoginBottomSheetActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment to show preferences section.
 */

public class SettingsSectionFragment extends BaseFragment
{
    /**
     * Bundle key under which the caller passes the RecyclerSectionItem; onViewCreated reads it
     * with Bundle.get and casts it to RecyclerSectionItem.
     */
    public static final String ARG_SETTINGS_SECTION_TYPE = "arg_settings_section_type";
    /**
     * Rows of the current section in on-screen order. The adapter and the row click handler both
     * index it by adapter position, and it stays null when no section argument was given.
     */
    private ArrayList<RecyclerSettingsItem> items;
    /**
     * Created in onViewCreated. The toggle and dialog handlers call notifyDataSetChanged on it
     * directly, so they can only run after the view has been set up.
     */
    private SettingsAdapter adapter;
    /**
     * Written by the three caller-ID toggles: a text describing the last change made.
     */
    private String statusMessage;
    /**
     * New value of the caller-ID setting named in statusMessage, set in the same step.
     */
    private Boolean statusChanged;

    /**
     * Inverts the stored flag, then rebinds every row so the checkbox shows the saved value.
     * Unlike the contacts toggles, it sets no result code.
     */
    private void toggleVibrateOnKeypress()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.saveVibrateOnKeypress(!logic.getVibrateOnKeyPress());
        adapter.notifyDataSetChanged();
    }

    /**
     * Radio-list dialog for the contact color, with the entry matching the stored choice
     * pre-checked.
     */
    private void showContactColorDialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Contact_color);
        final String[] items = logic.getContactColorsItems(getActivity());
        final int checkedItemIndex = logic.getCheckedContactColorIndex();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // Picking the entry that is already checked only closes the dialog: nothing is
                // saved, rebound or reported.
                if (i == checkedItemIndex)
                {
                    dialog.dismiss();
                    return;
                }
                // Labels are compared in upper case under the app's own localization, so the match
                // does not depend on letter case in the resources.
                Locale locale = logic.getLocalization();
                String item = items[i].toUpperCase(locale);
                SettingsLogic.ContactColorEnum value;
                // Only the palette and theme-color labels map to their own values; any other
                // label, including one that matches neither, saves GRAY.
                if (item.equals(getString(R.string.Android_l_palette).toUpperCase(locale)))
                    value = SettingsLogic.ContactColorEnum.MIX;
                else if (item.equals(getString(R.string.Theme_color).toUpperCase(locale)))
                    value = SettingsLogic.ContactColorEnum.THEME_COLOR;
                else
                    value = SettingsLogic.ContactColorEnum.GRAY;
                // Save first so the rebind and UiUtils.initContactColor read the new value, then
                // set the result code.
                logic.saveToPrefsContactColor(value);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                UiUtils.initContactColor();
                notifySettingsChanged();
            }
        };
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }

    /**
     * Radio-list dialog for dark mode; a real change ends the host activity.
     */
    private void showDarkModeDialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Dark_mode);
        final String[] items = logic.getDarkModeList(getActivity());
        final int checkedItemIndex = logic.getCheckedThemeIndex();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (i == checkedItemIndex)
                {
                    dialog.dismiss();
                    return;
                }
                Locale locale = logic.getLocalization();
                String item = items[i].toUpperCase(locale);
                ThemeUtils.DarkModeEnum value;
                // Same upper-case label matching as the contact color dialog: Light and Dark map
                // directly, and every other label saves BLACK.
                if (item.equals(getString(R.string.Light).toUpperCase(locale)))
                    value = ThemeUtils.DarkModeEnum.LIGHT;
                else if (item.equals(getString(R.string.Dark).toUpperCase(locale)))
                    value = ThemeUtils.DarkModeEnum.DARK;
                else
                    value = ThemeUtils.DarkModeEnum.BLACK;
                logic.setDarkThemePref(value);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                // The result code is set before finish(), because Activity.setResult only reaches
                // the caller if it is called before the activity finishes.
                notifySettingsChanged();
                getActivity().finish();
            }
        };
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }

    /**
     * Radio-list dialog for choosing the default account among the enabled ones, with the current
     * default pre-checked.
     */
    private void showDefaultAccountDialog(Context context)
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Choose_default_account);
        final ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> list = new ArrayList<>();
        // filling keys and list
        for (String key : logic.getEnabledAccounts().keySet())
        {
            keys.add(key);
            ContactAccount account = AccountsLogic.getInstance().getAccountByKey(context, key);
            // If any enabled key cannot be resolved to an account, the method returns and no
            // dialog is shown at all.
            if (account == null)
                return;
            String name = account.getName();
            String appName = account.getAppName();
            // Two-line label; for example, account name "Work" from app "Mail" becomes
            // "Work\n(Mail)".
            String item = String.format("%s\n(%s)", name, appName);
            list.add(item);
        }
        // convert list to array
        String[] items = list.toArray(new String[list.size()]);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // There is no same-item check here: any tap, including on the current default,
                // resets MergeLogic and BackThreadLogic before the key is saved. No result code is
                // set.
                MergeLogic.getInstance().resetLogic();
                BackThreadLogic.getInstance().resetLogic();
                String key = keys.get(i);
                logic.saveDefaultAccount(key);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        };
        String defaultAccountKey = logic.getDefaultAccountKey(context);
        // Falls back to row 0 when the stored default is not among the enabled keys. For example,
        // keys [a, b, c] with default b pre-checks row 1, and default z pre-checks row 0.
        int checkedItemIndex = 0;
        for (int i = 0; i < keys.size(); ++i)
        {
            String key = keys.get(i);
            if (key.equals(defaultAccountKey))
            {
                checkedItemIndex = i;
                break;
            }
        }
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }

    /**
     * Radio-list dialog for the display order; the stored value is used directly as the dialog
     * position.
     */
    private void showDisplayOrderDialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Display_Order);
        final String[] items = logic.getDisplayOrderItems(getActivity());
        // For example, a stored order of 1 pre-checks the second row, and tapping the third row
        // saves 2.
        final int checkedItemIndex = logic.getDisplayOrder();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (i == checkedItemIndex)
                {
                    dialog.dismiss();
                    return;
                }
                logic.saveDisplayOrder(i);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                notifySettingsChanged();
            }
        };
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }


    /**
     * Radio-list dialog for the primary T9 language; it can also clear the secondary language.
     */
    private void showPrimaryT9Dialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.T9_language);
        final String[] items = logic.getPrimaryT9LanguagesList();
        final int checkedItemIndex = logic.getPrimaryT9CheckedItemIndex(items);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (i == checkedItemIndex)
                {
                    dialog.dismiss();
                    return;
                }
                String checkedItem = items[i].toUpperCase(Locale.ENGLISH);
                SettingsLogic.T9Letters language = SettingsLogic.T9Letters.valueOf(checkedItem);
                logic.saveToPrefsPrimaryT9Language(language);
                // The secondary language comes back as a string and is compared with the
                // upper-cased label, so it must use the same spelling as the enum constant names.
                String secondaryLanguage = logic.getFromPrefsSecondaryT9Language();
                // If primary has changed to be the same as secondary, then set secondary to NONE:
                if (checkedItem.equals(secondaryLanguage))
                    logic.saveToPrefsSecondaryT9Language(SettingsLogic.T9Letters.NONE);
                // Rebind after both possible saves so the primary and secondary rows show matching
                // values.
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                notifySettingsChanged();
            }
        };
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }

    /**
     * Confirmation dialog that clears the list of duplicate pairs the user chose to ignore.
     */
    private void showResetIgnoredDuplicatesDialog()
    {
        String title = getActivity().getString(R.string.Reset_ignored_duplicates_question);
        String ok = getString(R.string.OK);
        String cancel = getString(R.string.Cancel);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the positive button acts; any other button leaves the stored data
                // untouched.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // null is passed to the save call and MergeLogic is then reset, in that order,
                    // so the reset happens after the file has been written.
                    FilesUtils.saveMergeIgnoreMapToFile(null);
                    MergeLogic.getInstance().resetLogic();
                }
            }
        };
        AlertDialog alertDialog = DialogUtils.createTwoButtonsDialog(getActivity(), title, ok, cancel, listener);
        alertDialog.show();
    }

    /**
     * Multiple-choice dialog that sets which enabled accounts are searched.
     */
    private void showSearchInAccountsDialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Search_in_accounts);

        HashMap<String, Boolean> accounts = logic.getEnabledAccounts();
        // With no enabled accounts nothing is shown.
        if (accounts.size() == 0)
            return;

        // Three parallel arrays filled with the same index j, so row j's label, key and checked
        // state always line up.
        final String[] items = new String[accounts.size()];
        final String[] keys = new String[accounts.size()];
        final boolean[] states = new boolean[accounts.size()];

        int j = 0;
        for (Map.Entry<String, Boolean> entry : accounts.entrySet())
        {
            String key = entry.getKey();
            ContactAccount account = AccountsLogic.getInstance().getAccountByKey(getContext(), key);
            // One unresolvable account aborts the whole dialog, as in the default-account dialog.
            if (account == null)
                return;
            String name = account.getName();
            String appName = account.getAppName();
            String item = String.format("%s\n(%s)", name, appName);
            items[j] = item;
            keys[j] = key;
            states[j] = entry.getValue();
            j++;
        }

        // Handed to the dialog builder along with states.
        ArrayList<Integer> checkedItemsIndexes = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // Each time the listener runs it resets MergeLogic and saves a map rebuilt from
                // keys and the current contents of states, the same array handed to the dialog. It
                // does not wait for a confirm step, and it sets no result code.
                MergeLogic.getInstance().resetLogic();
                HashMap<String, Boolean> accounts = new HashMap<>();
                for (int j = 0; j < items.length; ++j)
                {
                    String key = keys[j];
                    boolean value = states[j];
                    accounts.put(key, value);
                }
                if (accounts.isEmpty())
                    accounts = null;
                logic.saveEnabledAccounts(accounts);
                adapter.notifyDataSetChanged();
            }
        };
        AlertDialog alertDialog = DialogUtils.createMultipleChoiceDialog(getActivity(), title, items, states, checkedItemsIndexes, listener);
        alertDialog.show();
    }

    /**
     * Radio-list dialog for the secondary T9 language, using the same English upper-casing and
     * enum lookup as the primary dialog. It does not check for a clash with the primary language.
     */
    private void showSecondaryT9Dialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Additional_t9_language);
        final String[] items = logic.getSecondaryT9LanguagesList();
        final int checkedItemIndex = logic.getSecondaryT9CheckedItemIndex(items);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (i == checkedItemIndex)
                {
                    dialog.dismiss();
                    return;
                }
                String checkedItem = items[i].toUpperCase(Locale.ENGLISH);
                SettingsLogic.T9Letters language = SettingsLogic.T9Letters.valueOf(checkedItem);
                logic.saveToPrefsSecondaryT9Language(language);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                notifySettingsChanged();
            }
        };
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }

    /**
     * Radio-list dialog for the similar-names accuracy used when finding duplicates.
     */
    private void showSimilarNamesAccuracyDialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Similar_names_accuracy);
        // The fixed order defines the stored value: 0 is High, 1 is Low and 2 is Ignore, since the
        // tapped index is saved directly.
        final String[] items = {getString(R.string.High), getString(R.string.Low), getString(R.string.Ignore)};
        final int checkedItemIndex = logic.getSimilarNamesAccuracy();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (i == checkedItemIndex)
                {
                    dialog.dismiss();
                    return;
                }
                // MergeLogic is reset before the new accuracy is saved. No result code is set
                // here, unlike the sort and display order dialogs.
                MergeLogic.getInstance().resetLogic();
                logic.saveSimilarNamesAccuracy(i);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        };
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }

    /**
     * Radio-list dialog for the sort order; the stored value is the dialog position, as in the
     * display order dialog.
     */
    private void showSortOrderDialog()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        String title = getString(R.string.Sort_Order);
        final String[] items = logic.getSortOrderItems(getActivity());
        final int checkedItemIndex = logic.getSortOrder();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (i == checkedItemIndex)
                {
                    dialog.dismiss();
                    return;
                }
                logic.saveSortOrder(i);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                notifySettingsChanged();
            }
        };
        AlertDialog alertDialog = DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, checkedItemIndex, listener);
        alertDialog.show();
    }

    /**
     * Shows a picker with all the theme colors.
     */
    private void showThemeColorDialog()
    {
        // SettingsLogic builds and shows the color picker; this callback only decides what happens
        // when a color is accepted.
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.showColorsDialog(getActivity(), new SettingsLogic.OnColorDialogChangeListener()
        {
            @Override
            public void onColorDialogAcceptClick(final AlertDialog dialog, int color, final String key)
            {
                String previousThemeColor = SettingsLogic.getInstance().getThemeColor();
                final Activity activity = getActivity();
                // Colors are compared by key, so accepting the current color just closes the
                // picker.
                if (previousThemeColor.equals(key))
                {
                    dialog.dismiss();
                    return;
                }
                final SettingsLogic settingsLogic = SettingsLogic.getInstance();
                // If the user is not a social user and remote config requires login for theme
                // changes, the login screen opens. Nothing is saved and the picker is not
                // dismissed.
                boolean isLoggedIn = UserManager.Companion.getInstance().isSocialUser();
                if (!isLoggedIn && RemoteConfigLogic.getInstance().forceLoginForChangeTheme())
                    openLoginScreen();
                else
                {
                    // Order on success: save, dismiss, log analytics, set the result code, then
                    // finish the activity captured before the checks.
                    settingsLogic.setThemeColor(key);
                    dialog.dismiss();
                    AnalyticsUtils.themeColorChanged(getContext(), key);
                    notifySettingsChanged();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Opens the login sheet, passing a subtitle resource id and a source tag as extras.
     */
    private void openLoginScreen()
    {
        Intent intent = new Intent(getContext(), LoginBottomSheetActivity.class);
        intent.putExtra("extra_subtitle_text_res_id", R.string.Please_login_to_change_theme);
        intent.putExtra("extra_came_from", "change_theme_color");
        startActivity(intent);
    }

    /**
     * Sets a fixed result code on the host activity. Repeated calls set the same code again, so
     * once any handler calls it the code stays until the activity finishes.
     */
    private void notifySettingsChanged()
    {
        getActivity().setResult(680);
    }

    /**
     * Each create*Items method returns a new list whose order is the on-screen row order.
     */
    private ArrayList<RecyclerSettingsItem> createCallerIdItems()
    {
        ArrayList<RecyclerSettingsItem> items = new ArrayList<>();
        items.add(new RecyclerSettingsItem(SettingsOption.SHOW_UNKNOWN_CALLERS));
        items.add(new RecyclerSettingsItem(SettingsOption.SHOW_CALLER_DETAILS_WHEN_FINISH));
        items.add(new RecyclerSettingsItem(SettingsOption.CALLER_ID_COPY_CLIPBOARD));
        return items;
    }

    /**
     * Rows for the contacts section.
     */
    private ArrayList<RecyclerSettingsItem> createContactsItems()
    {
        ArrayList<RecyclerSettingsItem> items = new ArrayList<>();
        items.add(new RecyclerSettingsItem(SettingsOption.CONTACTS_TO_DISPLAY));
        items.add(new RecyclerSettingsItem(SettingsOption.SORT_ORDER));
        items.add(new RecyclerSettingsItem(SettingsOption.DISPLAY_ORDER));
        items.add(new RecyclerSettingsItem(SettingsOption.FREQUENTLY_USED));
        items.add(new RecyclerSettingsItem(SettingsOption.SHOW_ONLY_WITH_PHONES));
        return items;
    }

    /**
     * Rows for the keypad section.
     */
    private ArrayList<RecyclerSettingsItem> createKeypadItems()
    {
        ArrayList<RecyclerSettingsItem> items = new ArrayList<>();
        items.add(new RecyclerSettingsItem(SettingsOption.TONE_ON_KEYPRESS));
        items.add(new RecyclerSettingsItem(SettingsOption.VIBRATE_ON_KEYPRESS));
        items.add(new RecyclerSettingsItem(SettingsOption.PRIMARY_T9_LETTERS));
        items.add(new RecyclerSettingsItem(SettingsOption.SECONDARY_T9_LETTERS));
        items.add(new RecyclerSettingsItem(SettingsOption.NOTIFICATIONS_ACCESS));
        return items;
    }

    /**
     * Rows for the accounts section.
     */
    private ArrayList<RecyclerSettingsItem> createAccountsItems()
    {
        ArrayList<RecyclerSettingsItem> items = new ArrayList<>();
        items.add(new RecyclerSettingsItem(SettingsOption.DEFAULT_ACCOUNT));
        items.add(new RecyclerSettingsItem(SettingsOption.SEARCH_IN_ACCOUNTS));
        items.add(new RecyclerSettingsItem(SettingsOption.BETWEEN_ACCOUNTS));
        items.add(new RecyclerSettingsItem(SettingsOption.SIMILAR_NAMES_ACCURACY));
        items.add(new RecyclerSettingsItem(SettingsOption.RESET_IGNORED_DUPLICATES));
        return items;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings_section, container, false);
    }

    /**
     * Reads the section, titles the action bar and attaches a new adapter to the list.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        RecyclerSectionItem sectionItem = null;
        Bundle bundle = getArguments();
        // A missing bundle or a missing key both leave sectionItem null.
        if (bundle != null && bundle.containsKey(ARG_SETTINGS_SECTION_TYPE))
        {
            sectionItem = (RecyclerSectionItem) bundle.get(ARG_SETTINGS_SECTION_TYPE);
        }
        
        // Returning here leaves items and adapter null and the RecyclerView without an adapter, so
        // the screen stays empty.
        if (sectionItem == null)
        {
            return;
        }

        // Update action bar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            // The title comes from the section item, so the action bar names the section being
            // shown.
            actionBar.setTitle(sectionItem.getTitleResId());
        }

        // Initialize adapter
        items = createItemsForSection(sectionItem.sectionType);
        adapter = new SettingsAdapter();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Maps a section number to its rows: 0 appearance, 1 caller ID, 2 contacts, 3 keypad, 4
     * accounts, 5 notifications. Any other number gives an empty list and an empty screen.
     */
    private ArrayList<RecyclerSettingsItem> createItemsForSection(int section)
    {
        switch (section)
        {
            case 1:
            {
                return createCallerIdItems();
            }

            case 0:
            {
                return createAppearanceItems();
            }

            case 5:
            {
                return createNotificationItems();
            }

            case 4:
            {
                return createAccountsItems();
            }

            case 3:
            {
                return createKeypadItems();
            }

            case 2:
            {
                return createContactsItems();
            }

            default:
            {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Rows for the notifications section.
     */
    private ArrayList<RecyclerSettingsItem> createNotificationItems()
    {
        ArrayList<RecyclerSettingsItem> items = new ArrayList<>();
        items.add(new RecyclerSettingsItem(SettingsOption.NOTIFY_DUPLICATES));
        return items;
    }

    /**
     * Rows for the appearance section.
     */
    private ArrayList<RecyclerSettingsItem> createAppearanceItems()
    {
        ArrayList<RecyclerSettingsItem> items = new ArrayList<>();
        items.add(new RecyclerSettingsItem(SettingsOption.THEME_COLOR));
        items.add(new RecyclerSettingsItem(SettingsOption.DARK_MODE));
        items.add(new RecyclerSettingsItem(SettingsOption.CONTACT_COLOR));
        return items;
    }

    /**
     * Inverts the stored between-accounts flag and rebinds; no result code is set.
     */
    private void toggleBetweenAccounts()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.saveBetweenAccounts(!logic.getBetweenAccounts());
        adapter.notifyDataSetChanged();
    }

    /**
     * This row is clickable only while showing unknown callers is on, because onBindViewHolder
     * disables it otherwise.
     */
    private void toggleCallerIdCopyClipboard()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        boolean currentValue = logic.getCallerIdCopyClipboard();
        boolean newValue = !currentValue;
        logic.saveCallerIdCopyClipboard(newValue);
        adapter.notifyDataSetChanged();
        statusMessage = "Caller id settings changed - enable clipboard";
        statusChanged = newValue;
    }

    /**
     * Opens the screen for choosing which contacts to display.
     */
    private void openContactsToDisplay()
    {
        Intent intent = new Intent(getActivity(), ContactsToDisplayActivity.class);
        startActivity(intent);
        // overridePendingTransition is called right after startActivity so the slide-up animation
        // applies to this transition.
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
    }

    /**
     * Routes a row click to its handler by option. Options with no case here do nothing.
     */
    private void onSettingClicked(SettingsOption type)
    {
        switch (type)
        {
            case THEME_COLOR:
            {
                showThemeColorDialog();
                break;
            }

            case DARK_MODE:
            {
                showDarkModeDialog();
                break;
            }

            case CONTACT_COLOR:
            {
                showContactColorDialog();
                break;
            }

            case CONTACTS_TO_DISPLAY:
            {
                openContactsToDisplay();
                break;
            }

            case SORT_ORDER:
            {
                showSortOrderDialog();
                break;
            }

            case DISPLAY_ORDER:
            {
                showDisplayOrderDialog();
                break;
            }

            case FREQUENTLY_USED:
            {
                toggleShowFrequentlyUsed();
                break;
            }

            case SHOW_ONLY_WITH_PHONES:
            {
                toggleShowOnlyWithPhones();
                break;
            }

            case TONE_ON_KEYPRESS:
            {
                toggleToneOnKeypress();
                break;
            }

            case VIBRATE_ON_KEYPRESS:
            {
                toggleVibrateOnKeypress();
                break;
            }

            case PRIMARY_T9_LETTERS:
            {
                showPrimaryT9Dialog();
                break;
            }

            case SECONDARY_T9_LETTERS:
            {
                showSecondaryT9Dialog();
                break;
            }

            case NOTIFICATIONS_ACCESS:
            {
                openNotificationAccessSettings();
                break;
            }

            case DEFAULT_ACCOUNT:
            {
                // Without contacts permission the tap is ignored, since both account dialogs look
                // accounts up by key.
                if (PermissionUtils.hasContactsPermissions(getActivity()))
                    showDefaultAccountDialog(getContext());
                break;
            }

            case SEARCH_IN_ACCOUNTS:
            {
                // Same permission gate as the default-account row.
                if (PermissionUtils.hasContactsPermissions(getActivity()))
                    showSearchInAccountsDialog();
                break;
            }

            case BETWEEN_ACCOUNTS:
            {
                toggleBetweenAccounts();
                break;
            }

            case SIMILAR_NAMES_ACCURACY:
            {
                showSimilarNamesAccuracyDialog();
                break;
            }

            case RESET_IGNORED_DUPLICATES:
            {
                showResetIgnoredDuplicatesDialog();
                break;
            }

            case NOTIFY_DUPLICATES:
            {
                toggleNotifyDuplicates();
                break;
            }

            case SHOW_UNKNOWN_CALLERS:
            {
                toggleShowUnknownCallers();
                break;
            }

            case SHOW_CALLER_DETAILS_WHEN_FINISH:
            {
                toggleShowCallerDetailsWhenFinish();
                break;
            }

            case CALLER_ID_COPY_CLIPBOARD:
            {
                toggleCallerIdCopyClipboard();
                break;
            }
        }
    }

    /**
     * Hands off to SettingsLogic, which opens the device's notification access settings.
     */
    private void openNotificationAccessSettings()
    {
        SettingsLogic.getInstance().startDeviceNotificationAccessSettings(getContext());
    }

    /**
     * Turning duplicate notifications on is immediate, while turning them off needs confirmation.
     */
    private void toggleNotifyDuplicates()
    {
        final SettingsLogic logic = SettingsLogic.getInstance();
        boolean previousValue = logic.getNotifyDuplicates();
        // Only the positive button of the warning saves false. Cancelling leaves the stored value
        // true, and the row rebinds as checked on the next refresh.
        if (previousValue)
        {
            String title = getActivity().getString(R.string.By_switching_off_you_will_not_be_notified_on_new_duplications);
            String ok = getString(R.string.OK);
            String cancel = getString(R.string.Cancel);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        logic.saveNotifyDuplicates(false);
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            AlertDialog alertDialog = DialogUtils.createTwoButtonsDialog(getActivity(), title, ok, cancel, listener);
            alertDialog.show();
        }
        else
        {
            // Neither path sets the result code.
            logic.saveNotifyDuplicates(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Depends on showing unknown callers; its row is disabled while that is off.
     */
    private void toggleShowCallerDetailsWhenFinish()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        boolean currentValue = logic.getShowCallerDetailsWhenFinish();
        boolean newValue = !currentValue;
        logic.saveShowCallerDetailsWhenFinish(newValue);
        adapter.notifyDataSetChanged();
        statusMessage = "Caller id settings changed - show view after call";
        statusChanged = newValue;
    }

    /**
     * Unlike the keypad toggles, this also sets the result code before rebinding.
     */
    private void toggleShowFrequentlyUsed()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.saveShowFrequentlyUsed(!logic.getShowFrequentlyUsed());
        notifySettingsChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Same pattern as frequently used: invert, set the result code, rebind.
     */
    private void toggleShowOnlyWithPhones()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.saveShowOnlyContactsWithPhoneNumber(!logic.getShowOnlyContactsWithPhones());
        notifySettingsChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Master caller-ID switch. The two dependent settings are forced to the same new value; for
     * example, turning it on while details and clipboard are both off saves all three as true.
     */
    private void toggleShowUnknownCallers()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        boolean currentValue = logic.getShowUnknownCallers();
        boolean newValue = !currentValue;
        logic.saveShowUnknownCallers(newValue);
        logic.saveShowCallerDetailsWhenFinish(newValue);
        logic.saveCallerIdCopyClipboard(newValue);
        adapter.notifyDataSetChanged();
        // The event is posted after all three saves, so subscribers read the new values.
        EventBus.getDefault().post(new CallerIdEvent());
        statusMessage = "Caller id settings changed - enable caller id";
        statusChanged = newValue;
    }

    /**
     * Inverts the stored tone flag and rebinds; no result code is set.
     */
    private void toggleToneOnKeypress()
    {
        SettingsLogic logic = SettingsLogic.getInstance();
        logic.saveToneOnKeypress(!logic.getToneOnKeyPress());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, before any view or adapter exists, which is why the subscriber
        // checks adapter for null.
        EventBus.getDefault().register(this);
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so the adapter can be refreshed whatever thread
     * posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsChangeEvent(final SettingsChangeEvent event)
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        notifySettingsChanged();
    }

    /**
     * Row views for one settings item; the theme colors and the click routing are set once per
     * holder.
     */
    private class SettingsViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        AppCompatCheckBox checkBox;


        public SettingsViewHolder(View itemView)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_text_view);
            iconView = itemView.findViewById(R.id.color_image_view);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);

            // colors
            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());

            // checkbox color
            ColorStateList csl = UiUtils.getCheckboxColorStateList(getContext());
            CompoundButtonCompat.setButtonTintList(checkBox, csl);

            // on clicks
            iconView.setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getAdapterPosition gives NO_POSITION when the holder no longer maps to an
                    // adapter row, for example while the data is being changed; such clicks are
                    // ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                    {
                        return;
                    }
                    // The option is looked up in the fragment's items at click time, so the click
                    // always follows the row currently bound.
                    SettingsOption settingsType = items.get(position).settingsType;
                    onSettingClicked(settingsType);
                }
            });
        }
    }

    /**
     * Binds the fragment's items to rows and decides per row its checkbox, swatch and enabled
     * state.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<SettingsViewHolder>
    {
        private final LayoutInflater inflater;

        public SettingsAdapter()
        {
            // Uses the host activity's context so inflated rows get the activity theme.
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The parent is passed with attach set to false so the row gets RecyclerView layout
            // params.
            View view = inflater.inflate(R.layout.advanced_settings_data_list_item, parent, false);
            return new SettingsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SettingsViewHolder holder, int position)
        {
            RecyclerSettingsItem item = items.get(position);
            SettingsOption settingsType = item.settingsType;

            int titleResId = item.getTitleResId();
            // Only positive resource ids are applied to the title.
            if (titleResId > 0)
            {
                holder.titleView.setText(titleResId);
            } 

            SettingsLogic settingsLogic = SettingsLogic.getInstance();
            String itemSubtitle = settingsLogic.getAdvancedItemSubtitle(getContext(), settingsType);
            // Both branches set visibility, because a recycled holder may still show a previous
            // row's subtitle.
            if (itemSubtitle != null)
            {
                holder.subtitleView.setText(itemSubtitle);
                holder.subtitleView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.subtitleView.setVisibility(View.GONE);
            }

            bindCheckedState(holder, settingsType);
            bindColorIcon(holder, settingsType);

            // The details-after-call and clipboard rows are disabled while showing unknown callers
            // is off.
            boolean disabled = false;
            if ((settingsType == SettingsOption.SHOW_CALLER_DETAILS_WHEN_FINISH ||
                 settingsType == SettingsOption.CALLER_ID_COPY_CLIPBOARD) && !settingsLogic.getShowUnknownCallers())
            {
                disabled = true;
            }

            // A non-clickable row does not fire its click listener, and the checkbox is greyed to
            // match.
            holder.itemView.setClickable(!disabled);
            holder.checkBox.setEnabled(!disabled);
        }

        /**
         * Nine options show a checkbox holding their stored flag; every other option hides it.
         */
        private void bindCheckedState(SettingsViewHolder holder, SettingsOption settingsType)
        {
            boolean checked = false;
            boolean checkboxVisible = false;

            SettingsLogic settingsLogic = SettingsLogic.getInstance();
            switch (settingsType)
            {
                case NOTIFY_DUPLICATES:
                    checked = settingsLogic.getNotifyDuplicates();
                    checkboxVisible = true;
                    break;

                case SHOW_UNKNOWN_CALLERS:
                    checked = settingsLogic.getShowUnknownCallers();
                    checkboxVisible = true;
                    break;

                case SHOW_CALLER_DETAILS_WHEN_FINISH:
                    checked = settingsLogic.getShowCallerDetailsWhenFinish();
                    checkboxVisible = true;
                    break;

                case CALLER_ID_COPY_CLIPBOARD:
                    checked = settingsLogic.getCallerIdCopyClipboard();
                    checkboxVisible = true;
                    break;

                case SHOW_ONLY_WITH_PHONES:
                    checked = settingsLogic.getShowOnlyContactsWithPhones();
                    checkboxVisible = true;
                    break;

                case FREQUENTLY_USED:
                    checked = settingsLogic.getShowFrequentlyUsed();
                    checkboxVisible = true;
                    break;

                case VIBRATE_ON_KEYPRESS:
                    checked = settingsLogic.getVibrateOnKeyPress();
                    checkboxVisible = true;
                    break;

                case TONE_ON_KEYPRESS:
                    checked = settingsLogic.getToneOnKeyPress();
                    checkboxVisible = true;
                    break;

                case BETWEEN_ACCOUNTS:
                    checked = settingsLogic.getBetweenAccounts();
                    checkboxVisible = true;
                    break;
            }

            // Visibility is set in both branches because holders are reused across rows of
            // different options.
            if (checkboxVisible)
            {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checked);
            }
            else
            {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        /**
         * Only the theme color row shows the swatch, tinted with the primary color through SRC_IN
         * so the drawable's shape keeps the new color.
         */
        private void bindColorIcon(SettingsViewHolder holder, SettingsOption settingsType)
        {
            if (settingsType == SettingsOption.THEME_COLOR)
            {
                holder.iconView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                holder.iconView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.iconView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            // items is null when no section argument was given; zero rows are reported then.
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Applies the theme's screen background.
     */
    @Override
    protected void setThemeValues(View view)
    {
        // Uses the screen background resource from ThemeUtils.
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
