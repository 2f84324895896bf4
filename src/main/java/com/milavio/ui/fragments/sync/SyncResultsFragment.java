/*
 * Summarises a sync run as three rows: Facebook photo matches, contact information updates and
 * duplicates. Each row is filled by setupRow, which makes the row clickable and shows its count
 * only when that count is positive. Every click, whether on a row, the button or the floating
 * action button, goes to this fragment's single onClick. That method switches on the view id,
 * either posting a ReplaceFragmentEvent on the default EventBus or showing a toast. The fragment
 * never replaces itself; some subscriber to that event must do it.
 */
package com.milavio.ui.fragments.sync;

import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavio.contacts.R;
import com.milavio.events.ReplaceFragmentEvent;
import com.milavio.logic.SettingsLogic;
import com.milavio.logic.SyncLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import org.greenrobot.eventbus.EventBus;

public class SyncResultsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sync_results, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.Sync_Results);
            supportActionBar.setSubtitle(null);
        }

        Button button = (Button) view.findViewById(R.id.button);
        // The button takes the primary color from settings instead of a theme resource.
        UiUtils.styleEnabledButton(button, SettingsLogic.getPrimaryColor());
        button.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Facebook Photos count

        RelativeLayout facebookLayout = (RelativeLayout) view.findViewById(R.id.facebook_layout);
        String title = StringsUtils.capitalizeString(getString(R.string.Facebook_Photos));
        // A count of 0 leaves this row with no click listener and no visible subtitle.
        int count = SyncLogic.getInstance().getFacebookPhotosMatchCount();
        setupRow(facebookLayout, title, count);

        // Information updates count

        RelativeLayout infoLayout = (RelativeLayout) view.findViewById(R.id.info_layout);
        title = StringsUtils.capitalizeString(getString(R.string.Update_Contacts_Information));
        count = SyncLogic.getInstance().getUpdatesCount();
        setupRow(infoLayout, title, count);

        // Duplicate contacts count

        RelativeLayout duplicatesLayout = (RelativeLayout) view.findViewById(R.id.duplicates_layout);
        title = StringsUtils.capitalizeString(getString(R.string.Duplicate_Contacts));
        // With the count fixed at 0, setupRow attaches no click listener to this row and never
        // makes its subtitle visible.
        count = 0;
        setupRow(duplicatesLayout, title, count);

        // Both dividers take the current theme's divider color.
        view.findViewById(R.id.divider1).setBackgroundResource(ThemeUtils.getDividerColor());
        view.findViewById(R.id.divider2).setBackgroundResource(ThemeUtils.getDividerColor());
    }

    /**
     * The title and the arrow tint are always applied. The subtitle and click handling are applied
     * only for a positive count; for example, a count of 5 formats S_contacts with 5 and registers
     * this fragment as the row's listener.
     */
    private void setupRow(RelativeLayout relativeLayout, String title, int count) {
        TextView titleView = (TextView) relativeLayout.findViewById(R.id.title_text_view);
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTitleColor()));

        if (count > 0) {
            relativeLayout.setOnClickListener(this);

            TextView subtitleView = (TextView) relativeLayout.findViewById(R.id.subtitle_text_view);
            // The resource string must contain one placeholder that accepts the integer count.
            subtitleView.setText(String.format(getString(R.string.S_contacts), count));
            subtitleView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()));
            subtitleView.setVisibility(View.VISIBLE);
        }

        ImageView arrowIcon = (ImageView) relativeLayout.findViewById(R.id.arrow_icon);
        // SRC_IN keeps the arrow drawable's shape and replaces its color with the subtitle color.
        arrowIcon.setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getSubtitleColor()), PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }

    @Override
    public void onClick(View v) {
        // The rows themselves receive clicks, so their layout ids are the cases here; the button
        // and the floating action button share one branch.
        switch (v.getId()) {
            case R.id.facebook_layout:
                openFacebookPhotos();
                break;

            case R.id.info_layout:
                openSimplerUpdate();
                break;

            case R.id.duplicates_layout:
                showDuplicateContacts();
                break;

            case R.id.button:
            case R.id.fab:
                showBoomToast();
                break;
        }
    }

    private void showDuplicateContacts() {
        UiUtils.makeToast("Show duplicate contacts");
    }

    private void openSimplerUpdate() {
        // The null second argument goes with the target class into the event; whichever subscriber
        // is registered for ReplaceFragmentEvent performs the replacement.
        EventBus.getDefault().post(new ReplaceFragmentEvent(SimplerUpdateFragment.class, null));
    }

    private void openFacebookPhotos() {
        EventBus.getDefault().post(new ReplaceFragmentEvent(FacebookPhotosPagerFragment.class, null));
    }

    private void showBoomToast() {
        UiUtils.makeToast("Boom!!!");
    }
}
