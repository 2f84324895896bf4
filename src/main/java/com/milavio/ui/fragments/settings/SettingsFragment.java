/*
 * Builds the settings screen as a RecyclerView list whose rows are picked by which app variant
 * PackageLogic reports. Each row is a headline, a section that opens SettingsSectionFragment, or a
 * settings option that opens a dialog, a fragment or an activity. The view type an item reports
 * decides both the holder that onCreateViewHolder inflates and the casts in onBindViewHolder, so
 * items and holders must agree. A SettingsChangeEvent from the EventBus refreshes the rows and
 * sets a changed result on the host activity. Fragment swaps go through the host activity as an
 * OnSettingsInteractionListener.
 */
package com.milavio.ui.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.orhanobut.logger.Logger;
import com.milavio.R;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.interfaces.OnSettingsInteractionListener;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.ContactsToDisplayActivity;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.milavio.ui.fragments.settings.SettingsOption.CONTACTS_TO_DISPLAY;
import static com.milavio.ui.fragments.settings.SettingsOption.FAVORITE_CLICK;
import static com.milavio.ui.fragments.settings.SettingsOption.LOCALIZATION;
import static com.milavio.ui.fragments.settings.SettingsOption.STARTUP_SCREEN;

/**
 * Registers with the EventBus from onCreate until onDestroy, which is longer than the view lives,
 * so event handling checks for a missing adapter.
 */
public class SettingsFragment extends BaseFragment {


    // variables
    private OnSettingsInteractionListener listener;
    /**
     * Created in onViewCreated, so it is still null when an event arrives before the view exists.
     */
    private SettingsAdapter adapter;



    // data
    private ArrayList<RecyclerItem> items;






    //region Private Methods
    //=====================

    private void setResultChanged() {
        // Sets result code 680 on the host activity so that whoever started it gets that code back
        // when it finishes; repeated calls just overwrite the same code.
        getActivity().setResult(680);
    }

    /**
     * The backup variant lists the same rows as getMergeAppItems: language and
     * contacts-to-display, then sections 0, 4 and 5.
     */
    private ArrayList<RecyclerItem> getBackupItems() {
        ArrayList<RecyclerItem> items = new ArrayList<>();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(LOCALIZATION));
        items.add(new RecyclerSettingsItem(CONTACTS_TO_DISPLAY));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(4));
        items.add(new RecyclerSectionItem(5));

        return items;
    }
    /**
     * The contacts variant has the startup screen and favorite-click options and every section
     * from 0 to 5.
     */
    private ArrayList<RecyclerItem> getContactsAppItems() {

        ArrayList<RecyclerItem> items = new ArrayList<>();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(LOCALIZATION));
        items.add(new RecyclerSettingsItem(STARTUP_SCREEN));
        items.add(new RecyclerSettingsItem(FAVORITE_CLICK));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(1));
        items.add(new RecyclerSectionItem(2));
        items.add(new RecyclerSectionItem(3));
        items.add(new RecyclerSectionItem(4));
        items.add(new RecyclerSectionItem(5));

        return items;
    }
    /**
     * Matches the contacts list except that section 4 is left out, so the More group holds
     * sections 0, 1, 2, 3 and 5.
     */
    private ArrayList<RecyclerItem> getDialerAppItems() {

        ArrayList<RecyclerItem> items = new ArrayList<>();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(LOCALIZATION));
        items.add(new RecyclerSettingsItem(STARTUP_SCREEN));
        items.add(new RecyclerSettingsItem(FAVORITE_CLICK));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(1));
        items.add(new RecyclerSectionItem(2));
        items.add(new RecyclerSectionItem(3));
        items.add(new RecyclerSectionItem(5));

        return items;
    }
    /**
     * The checks run in a fixed order and the first variant that matches wins. If none match, the
     * list is empty and the screen shows no rows.
     */
    private ArrayList<RecyclerItem> getItemsForApp() {
        if (PackageLogic.getInstance().isContactsApp())
            return getContactsAppItems();
        else if (PackageLogic.getInstance().isDialerApp())
            return getDialerAppItems();
        else if (PackageLogic.getInstance().isMergeApp())
            return getMergeAppItems();
        else if (PackageLogic.getInstance().isBackupApp())
            return getBackupItems();
        else
            return new ArrayList<>();
    }
    private ArrayList<RecyclerItem> getMergeAppItems() {
        ArrayList<RecyclerItem> items = new ArrayList<>();

        // General
        items.add(new RecyclerHeadlineItem(R.string.General));
        items.add(new RecyclerSettingsItem(LOCALIZATION));
        items.add(new RecyclerSettingsItem(CONTACTS_TO_DISPLAY));

        // More
        items.add(new RecyclerHeadlineItem(R.string.More));
        items.add(new RecyclerSectionItem(0));
        items.add(new RecyclerSectionItem(4));
        items.add(new RecyclerSectionItem(5));

        return items;
    }

    //endregion




    //region Lifecycle
    //===============

    @Override
    public void onAttach(Context context) {
        // If the host activity does not implement OnSettingsInteractionListener, the cast failure
        // is only logged and listener stays null. Rows that need the listener then ignore clicks.
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                listener = (OnSettingsInteractionListener) activity;
            } catch (ClassCastException e) {
                Logger.e(activity.getClass().getSimpleName() + " must implement OnSettingsInteractionListener");
                e.printStackTrace();
            }
        }
    }
    /**
     * Registering here, before any view exists, means onSettingsChangeEvent can run while adapter
     * is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
    /**
     * Unregisters before super so no event reaches the fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    /**
     * Runs on the main thread because it touches the adapter. The changed result is set even when
     * there is no adapter to refresh yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsChangeEvent(SettingsChangeEvent event) {

        if (adapter != null)
            adapter.notifyDataSetChanged();

        setResultChanged();
    }
    /**
     * The cast assumes the host is an AppCompatActivity; only a missing action bar is tolerated.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set action bar title
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.Settings);

        // The item list has to be filled before the adapter is attached, because getItemCount and
        // getItemViewType read this field.
        items = getItemsForApp();
        adapter = new SettingsAdapter();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    //endregion




    //region Base Fragment
    //===================

    @Override
    protected void setThemeValues(View view) {
        // Paints only the root view with the theme's screen background.
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    //endregion




    //region Adapter
    //=============

    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * getType of each item class must return the matching value here, because onBindViewHolder
         * casts the holder and item on it.
         */
        private final int HEADLINE   = 0;
        /**
         * The row types: 0 for headlines, 1 for sections and 2 for settings options.
         */
        private final int SECTION    = 1;
        private final int SETTINGS   = 2;

        // inflater
        private final LayoutInflater inflater;

        /**
         * The inflater comes from the host activity, so the adapter must be built while the
         * fragment is attached.
         */
        public SettingsAdapter() {
            this.inflater = LayoutInflater.from(getActivity());
        }



        //region Private
        //=============

        private void bindHeadline(HeadlineViewHolder headerHolder, RecyclerHeadlineItem item) {
            // A headline carries a string resource id, which is set directly.
            headerHolder.textView.setText(item.textResId);
        }
        private void bindSection(SectionViewHolder sectionHolder, RecyclerSectionItem item) {

            // A resource id of zero or less leaves the matching view as it was, so a recycled
            // holder keeps its earlier text or icon in that case.
            int titleResId = item.getTitleResId();
            int iconResId = item.getIconResId();

            if (titleResId > 0)
                sectionHolder.titleView.setText(titleResId);

            if (iconResId > 0)
                sectionHolder.iconView.setImageResource(iconResId);
        }
        /**
         * Fills the title and the subtitle; only the subtitle reads the current stored value.
         */
        private void bindSettingsItem(SettingsItemViewHolder settingsHolder, RecyclerSettingsItem item) {

            int titleResId = item.getTitleResId();
            if (titleResId > 0)
                settingsHolder.titleView.setText(titleResId);

            // SettingsLogic builds the subtitle from the current value of this option. Because it
            // is read on every bind, notifyDataSetChanged is enough to show a new value.
            String subtitle = SettingsLogic.getInstance().getAdvancedItemSubtitle(getContext(), item.settingsType);
            // A null subtitle sets the view to GONE, so the row collapses to its title instead of
            // leaving an empty line.
            if (subtitle != null) {
                settingsHolder.subtitleView.setText(subtitle);
                settingsHolder.subtitleView.setVisibility(View.VISIBLE);
            } else
                settingsHolder.subtitleView.setVisibility(View.GONE);
        }

        //endregion




        //region Adapter Methods
        //=====================

        @Override
        public int getItemCount() {
            // Returns zero until onViewCreated assigns the list.
            return items != null ? items.size() : 0;
        }
        @Override
        public int getItemViewType(int position) {
            // Relies on each item's getType returning HEADLINE, SECTION or SETTINGS. Any other
            // value gets no holder from onCreateViewHolder.
            return items.get(position).getType();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each cast is only valid because getType and the holder made for that type agree. For
            // example, a RecyclerSectionItem reporting 1 gets a SectionViewHolder.
            switch (getItemViewType(position)) {
                case SECTION:
                    bindSection((SectionViewHolder) holder, (RecyclerSectionItem) items.get(position));
                    break;
                case SETTINGS:
                    bindSettingsItem((SettingsItemViewHolder) holder, (RecyclerSettingsItem) items.get(position));
                    break;
                case HEADLINE:
                    bindHeadline((HeadlineViewHolder) holder, (RecyclerHeadlineItem) items.get(position));
                    break;
            }
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each type inflates its own layout, and the holder constructors look up view ids that
            // must exist in that layout.
            switch (viewType) {
                case HEADLINE:
                    View view = inflater.inflate(R.layout.list_view_headline, parent, false);
                    return new HeadlineViewHolder(view);
                case SECTION:
                    view = inflater.inflate(R.layout.settings_section_item_layout, parent, false);
                    return new SectionViewHolder(view);
                case SETTINGS:
                    view = inflater.inflate(R.layout.advanced_settings_data_list_item, parent, false);
                    return new SettingsItemViewHolder(view);
            }
            // Reached only for a view type other than the three constants.
            return null;
        }

        //endregion
    }

//endregion




    //region ViewHolder
    //================

    private class HeadlineViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        /**
         * The title color and divider color are set once here, not on every bind, because they
         * come from the theme rather than from the item.
         */
        public HeadlineViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            textView.setTextColor(SettingsLogic.getPrimaryColor());
            itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());
        }
    }

    /**
     * Section rows get their theme colors once when created and open the section screen through
     * the host listener.
     */
    private class SectionViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleView;

        public SectionViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            ImageView arrowView = (ImageView) itemView.findViewById(R.id.arrow_icon);

            // The icon is tinted with the primary color using SRC_IN, so only its shape is kept
            // and its own colors are dropped.
            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            iconView.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            arrowView.setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor()), PorterDuff.Mode.SRC_IN);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // NO_POSITION means the row is being removed or the list is being laid out
                    // again, so the click is dropped and items is not indexed with -1.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    // Without the host listener no fragment swap is possible, so the click is
                    // ignored.
                    if (listener == null)
                        return;

                    RecyclerItem item = items.get(position);
                    if (item instanceof RecyclerSectionItem) {

                        RecyclerSectionItem sectionItem = (RecyclerSectionItem) item;

                        // setup intent and fragment
                        Bundle bundle = new Bundle();
                        // The section item goes into the bundle under SettingsSectionFragment's
                        // argument key, and RecyclerSectionItem must be Serializable for this to
                        // compile. No title is passed, unlike the localization fragment.
                        bundle.putSerializable(SettingsSectionFragment.ARG_SETTINGS_SECTION_TYPE, sectionItem);

                        listener.onReplaceFragment(SettingsSectionFragment.class, null, bundle);
                    }
                }
            });
        }
    }

    /**
     * View holder for general settings items
     */
    private class SettingsItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        AppCompatCheckBox checkBox;
        ImageView colorImageView;

        /**
         * The checkbox and color swatch in this layout are always hidden here, so the rows show
         * only a title and an optional subtitle.
         */
        public SettingsItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle_text_view);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
            colorImageView = (ImageView) itemView.findViewById(R.id.color_image_view);

            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));

            itemView.setBackgroundResource(ThemeUtils.getClickableBackgroundNew());
            // The checkbox gets its tint even though it stays hidden.
            CompoundButtonCompat.setButtonTintList(checkBox, UiUtils.getCheckboxColorStateList(getContext()));

            checkBox.setVisibility(View.GONE);
            colorImageView.setVisibility(View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same guard as for section rows: without it a click during a layout change
                    // would index items with -1.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;

                    RecyclerItem item = items.get(position);
                    if (item instanceof RecyclerSettingsItem) {

                        RecyclerSettingsItem settingsItem = (RecyclerSettingsItem) item;
                        SettingsOption settingsType = settingsItem.settingsType;

                        // Only the four options listed here respond to clicks; any other option
                        // does nothing.
                        switch (settingsType) {
                            case STARTUP_SCREEN:
                                showStartupScreenDialog();
                                break;
                            case FAVORITE_CLICK:
                                showFavoriteClickDialog();
                                break;
                            case LOCALIZATION:
                                openLocalization();
                                break;
                            case CONTACTS_TO_DISPLAY:
                                openContactsToDisplay();
                                break;
                        }
                    }
                }
                // Shows a single-choice dialog in which the index of the chosen row is saved
                // directly as the favorite click action.
                private void showFavoriteClickDialog() {

                    // get settings
                    final SettingsLogic settingsLogic = SettingsLogic.getInstance();
                    final String title = getString(R.string.Speed_dial_click_action);
                    final String[] items = settingsLogic.getFavoriteClickItems(getActivity());
                    // This stored action is also the index checked when the dialog opens, so the
                    // values must line up with the order of getFavoriteClickItems.
                    final int favoriteClickAction = settingsLogic.getFavoriteClickAction();

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // favoriteClickAction stays the same - do nothing
                            if (which == favoriteClickAction) {
                                dialog.dismiss();
                                return;
                            }

                            // change favoriteClickAction
                            settingsLogic.saveFavoriteClickAction(which);

                            // update adapter
                            adapter.notifyDataSetChanged();

                            dialog.dismiss();
                        }
                    };

                    // The local listener and items here hide the fragment fields with the same
                    // names inside this method.
                    DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, favoriteClickAction, listener).show();
                }
                // Uses the fragment's host listener, not a dialog listener, and does nothing if
                // the host lacks it.
                private void openLocalization() {
                    if (listener != null)
                        listener.onReplaceFragment(LocalizationFragment.class, getString(R.string.Display_language), null);
                }
                // Unlike the other options, this one needs no host listener because it starts
                // ContactsToDisplayActivity directly.
                private void openContactsToDisplay() {

                    Intent intent = new Intent(getActivity(), ContactsToDisplayActivity.class);
                    startActivity(intent);
                    // Must follow startActivity at once for the slide-up animation to apply to
                    // that transition.
                    getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
                }
                // The stored value uses -1 for the last entry of the list. For example, with 4
                // entries a stored -1 checks row 3, and choosing row 3 saves -1 again, while
                // choosing row 1 saves 1.
                private void showStartupScreenDialog() {

                    // get settings
                    final SettingsLogic settingsLogic = SettingsLogic.getInstance();
                    final String title = getString(R.string.Startup_screen);
                    final String[] items = settingsLogic.getShowStartupScreenItems(getActivity());

                    // get startup screen
                    int startupScreen = settingsLogic.getStartupScreen();

                    // a negative startup screen is shown as the last element of the items list
                    if (startupScreen < 0)
                        startupScreen = items.length - 1;

                    // Copied into a final variable so the anonymous listener can compare the
                    // chosen row against it.
                    final int currentScreen = startupScreen;

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // currentScreen stays the same - do nothing
                            if (which == currentScreen) {
                                dialog.dismiss();
                                return;
                            }

                            // set which to be the saved index
                            // if selected item is the last one, save -1
                            which = which == items.length - 1 ? -1 : which;

                            // change startupScreen
                            settingsLogic.saveStartupScreen(which);

                            // update adapter
                            adapter.notifyDataSetChanged();

                            dialog.dismiss();
                        }
                    };

                    // The mapped index is what gets checked, so a stored negative value shows the
                    // last row as selected.
                    DialogUtils.createRadioButtonsListDialog(getActivity(), title, items, startupScreen, listener).show();
                }
            });
        }
    }

    //endregion

}
