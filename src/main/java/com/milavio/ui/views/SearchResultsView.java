/*
 * Shows contact search results in a RecyclerView, together with a short recent-searches list and a
 * long-press multi-select delete mode. A host calls initView first, which inflates the layout and
 * builds both adapters, then setMode and setItems. The results adapter and every click handler
 * index into the shared items list, which setItems refills in place. In contacts mode a tap opens
 * contact details and records a recent search, while in dialer mode a tap dials. Recent searches
 * are loaded from and saved to a file through FilesUtils, newest first and capped at five, and
 * events go back to the host through the two listener interfaces.
 */
package com.milavio.ui.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.milavio.R;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.contact.SearchedContact;
import com.milavio.logic.ContactsLogic;
import com.milavio.logic.GroupsLogic;
import com.milavio.logic.RateLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.model.data.FtsContact;
import com.milavio.model.helpers.local.ContactListHelper;
import com.milavio.model.local.repositories.FtsContactsRepository;
import com.milavio.ui.activities.ContactDetailsActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The constructors only call super, so no child view, adapter or inflater exists until initView
 * runs.
 */
public class SearchResultsView extends RelativeLayout {

    /**
     * Compared against mode by isContactsMode. The mode decides call-button visibility, what a tap
     * does, whether long press is registered and whether recent searches can show.
     */
    public static int MODE_CONTACTS = 0;
    public static int MODE_DIALER = 1;

    private RecyclerView recyclerView;
    private RecyclerView recentRecyclerView;
    private TextView emptyView;

    private LayoutInflater inflater;
    /**
     * Newest first and at most five entries once addRecentSearch has run. It stays null until
     * loadRecentSearches or addRecentSearch sets it, and RecentSearchAdapter shows it plus one
     * trailing clear row.
     */
    private ArrayList<SearchedContact> recentSearches;
    /**
     * The same list instance for the view's lifetime, because setItems and clear empty and refill
     * it rather than replace it. getItems hands out this live list, and selectedPositions index
     * into it.
     */
    private ArrayList<FtsContact> items = new ArrayList<>();
    private OnSearchResultsScrollListener scrollListener;
    /**
     * Non-null exactly while the edit mode is open. isActionModeActive, the call-button visibility
     * and isSelected all read it.
     */
    private ActionMode actionMode;
    /**
     * Adapter positions into items. setItems replaces it with an empty set because old positions
     * would point at the wrong contacts, and it stays null until setItems or toggleSelection first
     * runs.
     */
    private HashSet<Integer> selectedPositions;
    private OnSearchResultsListener resultsListener;
    private ResultsAdapter adapter;
    private int mode;
    /**
     * Passed back to the host after a deletion so it can run the same search again.
     */
    private String lastQuery = "";

    /**
     * Reports only two scroll states: idle, and the start of a user drag.
     */
    public interface OnSearchResultsScrollListener {
        void onSearchResultsScrollIdle();

        void onSearchResultsScrollDragging();
    }

    /**
     * The host's callbacks for deletions, taps on the empty area, dialing and recent-search taps
     * whose contact no longer exists.
     */
    public interface OnSearchResultsListener {
        void onSearchResultContactsDeleted(String query);

        void onSearchResultEmptyListClick();

        void onSearchResultContactDial(String number);

        void onRecentSearchClick(String query);
    }

    /**
     * Passed to Activity.startActionMode as a plain ActionMode callback. Selection is tracked in
     * selectedPositions, so onItemCheckedStateChanged is never relied on.
     */
    private class EditModeCallback implements AbsListView.MultiChoiceModeListener {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setStatusBarColor needs API 21, hence the version check. The bar is tinted from
                // a fixed color while editing and restored from the primary color in
                // onDestroyActionMode.
                int darkColor = UiUtils.getPrimaryDarkColor(Color.parseColor("#9B9B9B"));
                ((Activity) getContext()).getWindow().setStatusBarColor(darkColor);
            }
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.search_view_edit_mode_menu, menu);
            // Rebinding every row hides the call buttons, since onBindViewHolder hides them while
            // actionMode is non-null.
            adapter.notifyItemRangeChanged(0, items.size());
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Deletion itself runs only from the confirmation dialog's positive button.
            if (item.getItemId() == R.id.action_delete) {
                showDeleteConfirmation();
                return true;
            }

            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {

            if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int darkColor = UiUtils.getPrimaryDarkColor(SettingsLogic.getPrimaryColor());
                ((Activity) getContext()).getWindow().setStatusBarColor(darkColor);
            }
            // Clearing the selection and nulling actionMode before the rebind makes isSelected
            // false and lets the call buttons reappear. toggleSelection reaches this path too when
            // the last selected row is deselected.
            selectedPositions.clear();
            actionMode = null;
            adapter.notifyItemRangeChanged(0, items.size());
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }
    }

    /**
     * Binds each FtsContact from items into a dialer_list_item row, highlighting where the search
     * string matched.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<ResultHolder> {

        public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.dialer_list_item, parent, false);
            return new ResultHolder(view);
        }

        public void onBindViewHolder(ResultHolder holder, final int position) {

            // Fields are tried in a fixed order: name, phone, T9 name, email, job title, address.
            // The first match wins, so only one field is highlighted. For example, with search
            // "555", name "Anna" and phone "555-1234", the name fails, the phone matches, and the
            // subtitle shows the phone with "555" highlighted.
            FtsContact item = items.get(position);
            int highlightColor = Color.parseColor("#37b1ff");
            boolean foundInformationBySearch = false;

            // The plain name is set first so a recycled holder never keeps a highlight from an
            // earlier contact.
            holder.title.setText(item.getName());

            if (!StringsUtils.isNullOrEmpty(item.getSearchString())) {

                // The needle and most fields are compared in lower case, but the T9 name is
                // compared as stored.
                String needle = item.getSearchString().toLowerCase();
                if (StringsUtils.isContains(item.getName().toLowerCase(), needle)) {
                    Spannable highlightedName = StringsUtils.createHighlightedText(highlightColor,
                            item.getName(), needle);
                    holder.title.setText(highlightedName);
                } else if (!StringsUtils.isNullOrEmpty(item.getPhone()) && StringsUtils.isContains(item.getPhone().toLowerCase(), needle)) {
                    Spannable highlightedPhone = StringsUtils.createHighlightedText(highlightColor,
                            item.getPhone(), needle);
                    holder.subtitle.setText(highlightedPhone);
                    foundInformationBySearch = true;
                } else if (!StringsUtils.isNullOrEmpty(item.getT9Name()) && StringsUtils.isContains(item.getT9Name(), needle)) {
                    Spannable highlightedName = StringsUtils.createHighlightedT9Text(highlightColor,
                            item.getName(), item.getT9Name(), needle);
                    holder.title.setText(highlightedName);
                } else if (!StringsUtils.isNullOrEmpty(item.getEmail()) && StringsUtils.isContains(item.getEmail().toLowerCase(), needle)) {
                    Spannable highlightedEmail = StringsUtils.createHighlightedText(highlightColor,
                            item.getEmail(), needle);
                    holder.subtitle.setText(highlightedEmail);
                    foundInformationBySearch = true;
                } else if (!StringsUtils.isNullOrEmpty(item.getJobTitle()) && StringsUtils.isContains(item.getJobTitle().toLowerCase(), needle)) {
                    Log.d("Simmpler", "Job Title: " + item.getJobTitle());
                    Spannable highlightedJobTitle = StringsUtils.createHighlightedText(highlightColor,
                            item.getJobTitle(), needle);
                    holder.subtitle.setText(highlightedJobTitle);
                    foundInformationBySearch = true;
                } else if (!StringsUtils.isNullOrEmpty(item.getAddress()) && StringsUtils.isContains(item.getAddress().toLowerCase(), needle)) {
                    Spannable highlightedAddress = StringsUtils.createHighlightedText(highlightColor,
                            item.getAddress(), needle);
                    holder.subtitle.setText(highlightedAddress);
                    foundInformationBySearch = true;
                }
            }

            // Visibility is reset on every bind because holders are recycled. Name and T9 matches
            // go to the title, so they leave the subtitle hidden.
            if (foundInformationBySearch) {
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            // For a group entry this replaces any highlighted subtitle set above with the group
            // label and the group's name, and shows it.
            if (!StringsUtils.isNullOrEmpty(item.getGroupId())) {
                String groupName = GroupsLogic.getInstance().getGroupName(item.getGroupId());
                String itemString = String.format("%s: %s", getContext().getString(R.string.Group), groupName);
                holder.subtitle.setText(itemString);
                holder.subtitle.setVisibility(View.VISIBLE);
            }

            // A bitmap is used only when the item has a photo value and a group id, and the group
            // contact has an existing photo file. Every other case falls back to the name-and-id
            // avatar.
            boolean photoSet = false;

            if (!StringsUtils.isNullOrEmpty(item.getPhoto())) {
                if (!StringsUtils.isNullOrEmpty(item.getGroupId())) {
                    Contact contact = GroupsLogic.getInstance().getGroupContact(item.getGroupId(),
                            item.getId());
                    if (contact != null && contact.getGroupPhotoPath() != null) {
                        File imageFile = new File(contact.getGroupPhotoPath());
                        if (imageFile.exists()) {
                            // The file is decoded on the binding thread each time the row is
                            // bound.
                            Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            Bitmap bitmap = UiUtils.roundBitmap(b);
                            if (bitmap != null) {
                                holder.avatar.showBitmapOnUI(bitmap);
                                photoSet = true;
                            }
                        }
                    }
                }
            }

            if (!photoSet) {
                holder.avatar.showContactAvatar(item.getName(), item.getId(), false);
            }

            // The call button is hidden while editing, in dialer mode, or when the item has no
            // phone.
            if (isActionModeActive() || !isContactsMode() || StringsUtils.isNullOrEmpty(item.getPhone())) {
                holder.callButton.setVisibility(View.GONE);
            } else {
                holder.callButton.setVisibility(View.VISIBLE);
            }

            // The listener captures the position from bind time, so the bounds check keeps a stale
            // position from indexing past the end of items.
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position < 0 || position >= items.size()) {
                        return;
                    }

                    FtsContact clickedItem = items.get(position);
                    // The source string is passed on to AnalyticsUtils.dialingEvent through
                    // dialNumber, or to handleMultiplePhonesClick.
                    dialContact(clickedItem, "search_result_icon_click");
                    addRecentSearch(clickedItem.getId(), clickedItem.getName());
                }
            });

            int itemBackgroundResId, buttonBackgroundResId, subtitleColor;

            // Selected rows get the edit-mode background on both the row and the button, plus a
            // matching subtitle color. Both branches set all three values so recycled holders lose
            // their old state.
            if (isSelected(position)) {
                itemBackgroundResId = ThemeUtils.getEditModeSelectedBackground();
                buttonBackgroundResId = ThemeUtils.getEditModeSelectedBackground();
                subtitleColor = getResources().getColor(ThemeUtils.getEditModeSubtitleTextSelected());
            } else {
                itemBackgroundResId = ThemeUtils.getClickableBackgroundNew();
                buttonBackgroundResId = ThemeUtils.getClickableBackgroundTransparentNew();
                subtitleColor = getResources().getColor(ThemeUtils.getSubtitleColor());
            }

            holder.itemView.setBackgroundResource(itemBackgroundResId);
            holder.callButton.setBackgroundResource(buttonBackgroundResId);
            // This overrides the subtitle color set once in the ResultHolder constructor.
            holder.subtitle.setTextColor(subtitleColor);
        }

        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Finds its views by the framework ids text1, text2 and icon plus the custom call view, and
     * applies theme colors once at creation.
     */
    private class ResultHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subtitle;
        public ContactAvatar avatar;
        public ImageView callButton;

        public ResultHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(android.R.id.text1);
            subtitle = (TextView) itemView.findViewById(android.R.id.text2);
            avatar = (ContactAvatar) itemView.findViewById(android.R.id.icon);
            callButton = (ImageView) itemView.findViewById(R.id.call_image_view);

            title.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));
            subtitle.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
            itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

            int iconColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());
            callButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition gives the row's current position even after list changes
                    // since binding. It returns NO_POSITION while a change is still pending
                    // layout.
                    final int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }

                    // Hiding the keyboard before opening details or dialing keeps it from staying
                    // open over the next screen.
                    hideKeyboard();
                    onResultClick(clickedPosition);
                }
            });

            // Whether long press is enabled is fixed per holder from the mode at the time the
            // holder is created.
            if (isContactsMode()) {
                itemView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return false;
                        }

                        // startActionMode calls onCreateActionMode before it returns, so
                        // actionMode is assigned only afterwards. toggleSelection then relies on
                        // it being non-null. A long press during selection only toggles its row,
                        // since a new mode would finish the old one and clear its selection.
                        if (!isActionModeActive()) {
                            actionMode = ((Activity) getContext()).startActionMode(new EditModeCallback());
                        }
                        toggleSelection(position);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * One row per recent search plus a trailing clear-history row, or no rows at all when the list
     * is null or empty.
     */
    private class RecentSearchAdapter extends RecyclerView.Adapter {

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.recent_search_item_layout, viewGroup, false);
            return new RecentSearchHolder(view);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            RecentSearchHolder viewHolder = (RecentSearchHolder) holder;

            // The extra row sits at index size. For example, three recents give a count of four,
            // and position 3 is the clear row. INVISIBLE keeps the icon's space so titles stay
            // aligned.
            if (position == recentSearches.size()) {
                viewHolder.title.setText(R.string.clear_search_history);
                viewHolder.historyIcon.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.title.setText(recentSearches.get(position).getDisplayName());
                viewHolder.historyIcon.setVisibility(View.VISIBLE);
            }
        }

        public int getItemCount() {
            if (recentSearches != null && !recentSearches.isEmpty()) {
                return recentSearches.size() + 1;
            }
            return 0;
        }
    }

    /**
     * Themes the row once and handles taps on both recent entries and the clear row.
     */
    private class RecentSearchHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView historyIcon;

        public RecentSearchHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            historyIcon = itemView.findViewById(R.id.history_imageView);

            title.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));

            int iconColor = ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor());
            historyIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

            itemView.findViewById(R.id.divider).setBackgroundResource(ThemeUtils.getDividerColor());

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int clickedPosition = getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    } else if (clickedPosition == recentSearches.size()) {
                        recentSearches.clear();
                        recentRecyclerView.getAdapter().notifyDataSetChanged();
                        saveRecentSearches();
                        hideRecentSearches();
                    } else if (resultsListener != null) {

                        // Checks whether the stored contact id still exists in the contacts
                        // provider. If it is missing, or the query returned a null cursor, the
                        // display name goes to the host as a search query. Otherwise details open
                        // and the entry is moved to the front 700 ms later.
                        final SearchedContact clickedSearchedContact =
                                recentSearches.get(clickedPosition);
                        final long contactId = clickedSearchedContact.getId();

                        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                Uri.encode(String.valueOf(contactId)));
                        Cursor cursor = getContext().getContentResolver().query(
                                contactUri, null, null, null, null);

                        if (cursor == null || cursor.getCount() == 0) {
                            String query = clickedSearchedContact.getDisplayName();
                            resultsListener.onRecentSearchClick(query);
                        } else {
                            openContactDetails(contactId);

                            // new Handler() binds to the looper of the current thread, so the
                            // delayed addRecentSearch runs on that same thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    addRecentSearch(contactId,
                                            clickedSearchedContact.getDisplayName());
                                }
                            }, 700);
                        }

                        // The cursor is closed on both branches, after its count has been read.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * Uses the results list's window token, so it needs initView to have run.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
    }

    private boolean isActionModeActive() {
        return actionMode != null;
    }

    private void hideRecentSearches() {
        recentRecyclerView.setVisibility(View.GONE);
    }

    private boolean isContactsMode() {
        return mode == MODE_CONTACTS;
    }

    /**
     * The view is unusable until initView is called, whichever constructor is used.
     */
    public SearchResultsView(Context context) {
        super(context);
    }

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The adapter reads recentSearches at bind time, so calling this before recents are loaded is
     * fine.
     */
    private void setupRecentSearches() {
        recentRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recentRecyclerView.setAdapter(new RecentSearchAdapter());
    }

    /**
     * Each call builds a new ResultsAdapter and stores it in adapter, keeping the field in step
     * with what the RecyclerView shows.
     */
    private void setupResults() {
        adapter = new ResultsAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // With change animations off, notifyItemChanged during selection rebinds the row in place
        // instead of cross-fading it.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Idle is reported only when a listener is set, but dragging always hides the
                // keyboard before notifying.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollListener != null) {
                    scrollListener.onSearchResultsScrollIdle();
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                    if (scrollListener != null) {
                        scrollListener.onSearchResultsScrollDragging();
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Requiring an active mode means positions left in the set after the mode ends are never drawn
     * as selected.
     */
    private boolean isSelected(int position) {
        return isActionModeActive() && selectedPositions != null && selectedPositions.contains(position);
    }

    /**
     * Precondition: actionMode is non-null whenever the set can become empty. Emptying it finishes
     * the mode, and onDestroyActionMode then clears the set and rebinds all rows; otherwise only
     * the toggled row and the title update. For example, with rows {2, 5} selected, tapping 5
     * leaves {2} with a count of 1, and tapping 2 finishes the mode.
     */
    private void toggleSelection(int position) {

        if (selectedPositions == null) {
            selectedPositions = new HashSet<>();
        }

        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }

        if (selectedPositions.isEmpty()) {
            actionMode.finish();
        } else {
            adapter.notifyItemChanged(position);
            updateSelectionTitle();
        }
    }

    /**
     * Only the upper bound is checked, because callers already filter out NO_POSITION. Tapping
     * toggles selection in edit mode, opens details in contacts mode, and otherwise dials.
     */
    private void onResultClick(int clickedPosition) {

        if (clickedPosition >= items.size()) {
            return;
        }

        FtsContact clickedItem = items.get(clickedPosition);

        if (isActionModeActive()) {
            toggleSelection(clickedPosition);
        } else if (isContactsMode()) {
            openContactDetails(clickedItem.getId());
            addRecentSearch(clickedItem.getId(), clickedItem.getName());
        } else {
            dialContact(clickedItem, "t9_search_result");
        }
    }

    /**
     * Whatever FilesUtils returns is cast without a check to a list of SearchedContact. A null
     * result falls back to an empty list.
     */
    private void loadRecentSearches() {
        Object recentsFromFile = FilesUtils.loadSearchedContactsFromFile();
        if (recentsFromFile != null) {
            recentSearches = (ArrayList<SearchedContact>) recentsFromFile;
        } else {
            recentSearches = new ArrayList<SearchedContact>();
        }
    }

    /**
     * Maps each selected position to its contact id and deletes those ids through
     * ContactListHelper. It is called only after the full-text index deletion reports success.
     */
    private void deleteLocalContacts() {
        ArrayList<Long> ids = new ArrayList<>();

        for (int position : selectedPositions) {
            ids.add(items.get(position).getId());
        }

        ContactListHelper.Companion.getInstance(getContext()).deleteContacts(ids);
    }

    private void saveRecentSearches() {
        FilesUtils.saveSearchedContactsToFile(recentSearches);
    }

    /**
     * Passes the id both as a contacts content URI and as an extra, along with a flag extra. The
     * cast requires the context to be an Activity for the transition override, and each call
     * counts as a user action for RateLogic.
     */
    private void openContactDetails(final long id) {

        Intent intent = new Intent(getContext(), ContactDetailsActivity.class);

        Uri selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                Uri.encode(String.valueOf(id)));
        intent.setData(selectedContactUri);
        intent.putExtra("launched_from_simpler", true);
        intent.putExtra("arg_contact_id", id);

        getContext().startActivity(intent);
        ((Activity) getContext()).overridePendingTransition(R.anim.activity_slide_from_right, R.anim.no_animation);
        RateLogic.getInstance().increaseUserActions();
    }

    /**
     * The positive button reads as the Delete string followed by the count in parentheses, for
     * example with 3 selected. The title is singular only when exactly one contact is selected.
     */
    private void showDeleteConfirmation() {

        int selectedPositionsCount = selectedPositions.size();
        String positiveButtonText = String.format("%s (%s)",
                getContext().getString(R.string.Delete), selectedPositionsCount);
        String negativeButtonText = getContext().getString(R.string.Cancel);
        String title = selectedPositionsCount == 1 ?
                getContext().getString(R.string.Delete_contact) :
                getContext().getString(R.string.Delete_selected_contacts);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than positive or negative does nothing.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteSelectedContacts();
                        RateLogic.getInstance().increaseUserActions();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        DialogUtils.createTwoButtonsDialog(getContext(), title,
                positiveButtonText, negativeButtonText, dialogClickListener).show();
    }

    /**
     * The recent panel shows only in contacts mode and only when at least one recent search
     * exists.
     */
    private void updateRecentVisibility() {
        if (mode == MODE_CONTACTS && recentSearches != null && !recentSearches.isEmpty()) {
            recentRecyclerView.setVisibility(View.VISIBLE);
        } else {
            hideRecentSearches();
        }
    }

    /**
     * The S_selected format string receives the selection count as its argument.
     */
    private void updateSelectionTitle() {

        int selectedSize = selectedPositions.size();

        String itemString = String.format(
                getContext().getString(R.string.S_selected), selectedSize);
        actionMode.setTitle(itemString);
    }

    /**
     * Duplicates are matched by display name ignoring case, not by contact id. The match is moved
     * to the front with the new id and spelling. For example, with [Bob, Ann], adding "ann" gives
     * [ann, Bob]. Null or empty names are ignored, and the list is refreshed and saved after every
     * change.
     */
    private void addRecentSearch(long contactId, String newContactDisplayName) {

        if (newContactDisplayName == null || newContactDisplayName.isEmpty()) {
            return;
        }

        if (recentSearches == null) {
            recentSearches = new ArrayList<SearchedContact>();
        }

        String lowerCaseDisplayName = newContactDisplayName.toLowerCase();

        int indexToRemove = -1;

        for (int i = 0; i < recentSearches.size(); i++) {
            if (lowerCaseDisplayName.equals(recentSearches.get(i).getDisplayName().toLowerCase())) {
                indexToRemove = i;
                break;
            }
        }

        if (indexToRemove > -1) {
            recentSearches.remove(indexToRemove);
        }

        recentSearches.add(0, new SearchedContact(contactId, newContactDisplayName));

        // Keep only the five most recent searches
        if (recentSearches.size() > 5) {
            // Copying the subList gives an independent list rather than a view backed by the
            // longer one.
            recentSearches = new ArrayList(recentSearches.subList(0, 5));
        }

        recentRecyclerView.getAdapter().notifyDataSetChanged();
        saveRecentSearches();
    }

    /**
     * The ids are sent as strings to the full-text repository, and local contacts are deleted only
     * if that step succeeds. The host is told to rerun lastQuery whenever any ids were selected.
     * This must run before actionMode.finish, because finishing clears selectedPositions, which
     * both loops read.
     */
    private void deleteSelectedContacts() {
        ArrayList<String> ids = new ArrayList<>();

        for (int position : selectedPositions) {
            ids.add(String.valueOf(items.get(position).getId()));
        }

        if (!ids.isEmpty()) {
            FtsContactsRepository ftsContactsRepository = new FtsContactsRepository(getContext());
            boolean contactsDeletedFromFts =
                    ftsContactsRepository.deleteContacts(ids.toArray(new String[ids.size()]));
            if (contactsDeletedFromFts) {
                deleteLocalContacts();
            }
            if (resultsListener != null) {
                resultsListener.onSearchResultContactsDeleted(lastQuery);
            }
        }

        if (actionMode != null) {
            actionMode.finish();
        }

        ((Activity) getContext()).onBackPressed();
    }

    /**
     * The analytics event is recorded before the permission check, so it is logged even when no
     * call is placed. Without phone permission the method returns silently.
     */
    @SuppressLint("MissingPermission")
    private void dialNumber(String phoneNumber, String source) {

        AnalyticsUtils.dialingEvent(getContext(), source);

        if (!PermissionUtils.hasPhonePermissions(getContext())) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CALL);
        // The number is URI-encoded so characters such as '#' survive inside the tel: URI.
        Uri data = Uri.parse("tel:" + Uri.encode(phoneNumber));
        intent.setData(data);

        try {
            // Any failure to start the call is swallowed, and the host is still told the number
            // was dialed.
            getContext().startActivity(intent);
        } catch (Exception ignored) {
        }

        if (resultsListener != null) {
            resultsListener.onSearchResultContactDial(phoneNumber);
        }
    }

    /**
     * Asks ContactsLogic for the contact's dialable numbers. None shows a toast, exactly one is
     * dialed directly, and several are handed to handleMultiplePhonesClick with the same source.
     */
    private void dialContact(FtsContact contact, String source) {

        if (contact == null) {
            return;
        }

        long contactId = contact.getId();
        ArrayList<ContactPhone> dialingPhone =
                ContactsLogic.getInstance().getDialingPhoneNumber(getContext(), contactId);

        if (dialingPhone == null || dialingPhone.isEmpty()) {
            String toastMessage = getContext().getString(R.string.No_phone_numbers);
            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        if (dialingPhone.size() == 1) {
            dialNumber(dialingPhone.get(0).getNumber(), source);
        } else {
            ContactsLogic.getInstance().handleMultiplePhonesClick(getContext(),
                    contactId, dialingPhone, source);
        }
    }

    /**
     * Empties the shared list in place and refreshes it, but leaves the empty view, the visibility
     * and the selection as they are.
     */
    public void clear() {

        if (items != null) {
            items.clear();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list that the adapter reads, not a copy.
     */
    public ArrayList<FtsContact> getItems() {
        return items;
    }

    public OnSearchResultsListener getResultsListener() {
        return resultsListener;
    }

    public OnSearchResultsScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Must run before any other method. It inflates into this view, starts in contacts mode and
     * builds both lists, but recents are only loaded later by setMode.
     */
    public void initView() {

        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_results_view_layout, this, true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(R.id.emptyView);
        recentRecyclerView = (RecyclerView) findViewById(R.id.recent_recyclerView);

        mode = MODE_CONTACTS;

        setupResults();
        setupRecentSearches();

        emptyView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleExtraColor()));
        // Taps on the layout outside the list rows are forwarded to the host.
        findViewById(R.id.main_layout).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (resultsListener != null) {
                    resultsListener.onSearchResultEmptyListClick();
                }
            }
        });
    }

    /**
     * lastQuery must be non-null. items is read only for a non-empty query, so it may be null only
     * when the query is empty. An empty query shows a blank empty view, a query with no results
     * shows No_Results, and otherwise the list shows. The recent panel is hidden in all three
     * cases.
     */
    public void setItems(String lastQuery, ArrayList<FtsContact> items) {

        this.lastQuery = lastQuery;
        this.items.clear();

        if (!lastQuery.isEmpty()) {
            this.items.addAll(items);
        }

        adapter.notifyDataSetChanged();

        if (lastQuery.isEmpty() || items.isEmpty()) {
            if (lastQuery.isEmpty()) {
                emptyView.setText("");
            } else {
                emptyView.setText(R.string.No_Results);
            }
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            hideRecentSearches();
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            hideRecentSearches();
        }

        selectedPositions = new HashSet<>();
    }

    /**
     * Rebuilds the results adapter so new rows follow the new mode, then reloads recent searches
     * from the file and updates the panel's visibility.
     */
    public void setMode(int mode) {
        this.mode = mode;
        setupResults();
        loadRecentSearches();
        updateRecentVisibility();
    }

    public void setResultsListener(OnSearchResultsListener resultsListener) {
        this.resultsListener = resultsListener;
    }

    public void setScrollListener(OnSearchResultsScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
