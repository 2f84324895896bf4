/*
 * Shows the contacts matched to Facebook friends on a ViewPager with two tabs, one ListView per
 * match type, all read from SyncLogic. Tapping a row toggles that contact's selection in SyncLogic
 * and refreshes the Apply button's count. Apply runs SyncLogic.updatePhotosInDatabase on a new
 * thread. While it runs, each FacebookPhotoSyncEvent received on the main thread bumps
 * photosWritten and names the contact. When the work returns, the total is shown through the
 * fragment's handler. Events are received only between onStart and onStop.
 */
package com.milavio.ui.fragments.sync;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.milavio.contacts.R;
import com.milavio.data.contact.FullContact;
import com.milavio.events.FacebookPhotoSyncEvent;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.SyncLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The contacts whose Facebook friend was found, on two pages: the sure matches (chosen by default)
 * and the possible ones. The user picks the photos and applies them; SyncLogic downloads them and
 * writes them into the contacts off the main thread, reporting each photo written.
 */
public class FacebookPhotosPagerFragment extends BaseFragment {

    /**
     * Paired with TITLES by index: page 0 lists match type 2 under "Matches", and page 1 lists
     * match type 1 under "Possible matches".
     */
    private static final int[] MATCH_TYPES = {2, 1};
    private static final int[] TITLES = {R.string.Matches, R.string.Possible_matches};

    private Button applyButton;
    private TextView progressTextView;
    /**
     * Counts only the events received during the current apply run; applyPhotos resets it to zero.
     */
    private int photosWritten;
    /**
     * While true, the Apply button stays disabled, so a second run cannot start until
     * onPhotosApplied clears it.
     */
    private boolean applying;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_photos_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an AppCompatActivity, or this cast throws; a missing action bar is
        // tolerated.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.Facebook_Photos);
            supportActionBar.setSubtitle(null);
        }
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new MatchesPagerAdapter());
        ((TabLayout) view.findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
        progressTextView = view.findViewById(R.id.progress_text_view);
        applyButton = view.findViewById(R.id.apply_button);
        UiUtils.styleEnabledButton(applyButton, SettingsLogic.getPrimaryColor());
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPhotos();
            }
        });
        // The button starts out reflecting whatever selection SyncLogic already holds.
        updateApplyButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while the
        // fragment is stopped are lost. Those photos are then missing from photosWritten.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void updateApplyButton() {
        int count = SyncLogic.getInstance().getSelectedPhotosCount();
        applyButton.setText(getString(R.string.Apply_photos_d, count));
        // Both conditions must hold: for example, 3 chosen photos while a run is in progress gives
        // "Apply (3)" but a disabled button.
        applyButton.setEnabled(count > 0 && !applying);
    }

    private void applyPhotos() {
        // applying is set before the button refresh, so the button is already disabled when the
        // thread starts.
        applying = true;
        photosWritten = 0;
        updateApplyButton();
        // Only the application context goes to the worker thread, so it does not keep the
        // fragment's activity.
        final Context context = requireContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // blocks until every chosen photo is downloaded and written
                SyncLogic.getInstance().updatePhotosInDatabase(context);
                // The follow-up goes through the fragment's handler rather than running on the
                // worker thread, because onPhotosApplied updates views.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onPhotosApplied();
                    }
                });
            }
        }, "facebook-photos").start();
    }

    private void onPhotosApplied() {
        applying = false;
        // applying is reset first so the state is right even when the view is gone. After that,
        // views are touched only if the view still exists.
        if (getView() == null) return;
        progressTextView.setVisibility(View.VISIBLE);
        progressTextView.setText(getString(R.string.Photos_applied_d, photosWritten));
        updateApplyButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFacebookPhotoSyncEvent(FacebookPhotoSyncEvent event) {
        // Each event stands for one photo written. The running total is what onPhotosApplied
        // reports, and the text here names the latest contact.
        photosWritten++;
        progressTextView.setVisibility(View.VISIBLE);
        progressTextView.setText(getString(R.string.Photo_of_s_added, event.name));
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    /** A list page per match type. */
    private class MatchesPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // There is one page per match type, so there are always two pages here.
            return MATCH_TYPES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ListView listView = new ListView(container.getContext());
            // Each page reads its list from SyncLogic when it is created; toggling a selection
            // does not change these lists, only the check marks.
            final PhotosAdapter adapter = new PhotosAdapter(SyncLogic.getInstance().getFacebookPhotosContacts(MATCH_TYPES[position]));
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The id here is the contact id, because PhotosAdapter.getItemId returns it;
                    // the selection is therefore keyed by contact, not by row.
                    SyncLogic.getInstance().toggleFacebookSelection(id);
                    // Only this page's adapter is refreshed. The other page rebinds its rows the
                    // next time it is drawn.
                    adapter.notifyDataSetChanged();
                    updateApplyButton();
                }
            });
            // The ListView itself is returned as the page key, which is why isViewFromObject
            // compares by identity and destroyItem casts it back to a View.
            container.addView(listView);
            return listView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /** A row per contact: the friend's picture, the contact's name and whether the photo is chosen. */
    private class PhotosAdapter extends BaseAdapter {

        private final ArrayList<FullContact> contacts;

        PhotosAdapter(ArrayList<FullContact> contacts) {
            this.contacts = contacts;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public FullContact getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returning the contact id makes the id passed to onItemClick equal to the key
            // SyncLogic stores selections by.
            return contacts.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field below is set on each bind to avoid showing
            // another contact's state.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.facebook_friend_item, parent, false);
            FullContact contact = getItem(position);
            ((TextView) view.findViewById(R.id.name_text_view)).setText(contact.getDisplayName());
            CheckBox checkBox = view.findViewById(R.id.check_box);
            checkBox.setVisibility(View.VISIBLE);
            // The check box is neither clickable nor focusable, so a tap anywhere on the row
            // reaches the ListView's item click listener. The box only mirrors SyncLogic.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setChecked(SyncLogic.getInstance().isFacebookSelected(contact.getId()));
            ImageView photo = view.findViewById(R.id.photo_image_view);
            // Glide shows the placeholder until the friend's picture loads. It is bound to the
            // ImageView, so a reused row's earlier load is replaced.
            Glide.with(photo).load(contact.getFacebookImageUrl()).placeholder(R.drawable.contact_photo_placeholder_light).into(photo);
            return view;
        }
    }
}
