/*
 * Drives the Duplicates section. It first shows the rows with progress counters, registers for
 * events, and starts MergeLogic.findDuplicates on the background executor. When a DUPLICATES_FOUND
 * ToolEvent arrives on the main thread, it rebuilds the rows with real counts from MergeLogic's
 * entity lists and may offer the upgrade. A row whose counter is positive opens MergeActivity. The
 * EventBus registration made in onViewCreated is undone in onDestroyView, so events are received
 * only while the view exists.
 */
package com.milavio.ui.fragments.merge;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.milavio.R;
import com.milavio.data.FilterListItem;
import com.milavio.data.MergeEntity;
import com.milavio.events.ToolEvent;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.ui.activities.GoProActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.adapters.MergeListAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.AutomaticMergeUpgradeDialog;
import com.milavio.utils.ThemeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The Duplicates section: searches the contacts for duplicates and shows how many of each kind it
 * found; a kind with duplicates opens the review (MergeActivity). An unpaid user who has
 * duplicates is offered the upgrade once (AutomaticMergeUpgradeDialog).
 */
public class MergeFragment extends BaseFragment {

    /**
     * Kept so showItems can replace the adapter, once when the view is created and again when the
     * search finishes.
     */
    private ListView listView;
    /**
     * Per fragment instance, so the upgrade dialog appears at most once for each instance; a newly
     * created fragment may show it again.
     */
    private boolean upgradeOffered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_merge, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_view);
        // The clicked FilterListItem decides everything; openReview ignores any row whose counter
        // is not positive.
        listView.setOnItemClickListener((parent, row, position, id) -> openReview((FilterListItem) parent.getItemAtPosition(position)));
        setThemeValues(view);
        // Passing false puts -1 in every counter, which shows progress until the search reports
        // back.
        showItems(false);
        // Registration happens before the search is queued, so the DUPLICATES_FOUND event it
        // produces cannot arrive before the subscriber exists.
        EventBus.getDefault().register(this);
        // Only the application context is handed to the background work, so the search does not
        // hold on to the fragment's activity.
        final Context context = requireContext().getApplicationContext();
        BackThreadLogic.getInstance().execute(() -> MergeLogic.getInstance().findDuplicates(context));
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolEvent(ToolEvent event) {
        // Other tool events are ignored. The isAdded check skips updates once the fragment has
        // left its activity, since getString and requireContext need it attached.
        if (event.tool == ToolEvent.DUPLICATES_FOUND && isAdded()) {
            showItems(true);
            offerUpgrade();
        }
    }

    /** The rows: counts of each kind once found (-1 shows progress). */
    private void showItems(boolean found) {
        MergeLogic logic = MergeLogic.getInstance();
        ArrayList<FilterListItem> items = new ArrayList<>();
        // Section rows use a counter of -1, so tapping them never opens the review.
        items.add(new FilterListItem(FilterListItem.TYPE_SECTION, getString(R.string.Duplicates), 0, -1));
        // The row types used here are 1, 3, 4 and 5, with sections between them. For example,
        // after the search, 4 duplicate-contact entities give the first row a counter of 4.
        items.add(new FilterListItem(1, getString(R.string.Duplicate_Contacts), R.drawable.ic_merge_duplicate_contacts,
                found ? count(logic.getDupContactsEntities()) : -1));
        items.add(new FilterListItem(FilterListItem.TYPE_SECTION, getString(R.string.Choose_Possible_Duplicates), 0, -1));
        items.add(new FilterListItem(3, getString(R.string.Duplicate_Phones), R.drawable.ic_merge_duplicate_phone,
                found ? count(logic.getDupPhonesEntities()) : -1));
        items.add(new FilterListItem(4, getString(R.string.Duplicate_Emails), R.drawable.ic_merge_duplicate_email,
                found ? count(logic.getDupEmailsEntities()) : -1));
        items.add(new FilterListItem(5, getString(R.string.Similar_Names), R.drawable.ic_merge_similar_names,
                found ? count(logic.getSimilarNamesEntities()) : -1));
        listView.setAdapter(new MergeListAdapter(getActivity(), items));
    }

    private static int count(ArrayList<MergeEntity> entities) {
        // A list MergeLogic has not filled (null) counts as no duplicates, and that row then
        // cannot be opened.
        return entities == null ? 0 : entities.size();
    }

    private void openReview(FilterListItem item) {
        // This rejects both progress rows (-1) and kinds with nothing found (0).
        if (item.getCounter() > 0) {
            Intent intent = new Intent(getActivity(), MergeActivity.class);
            intent.putExtra(MergeActivity.EXTRA_CALLED_FROM, "Duplicates section");
            startActivity(intent);
        }
    }

    private void offerUpgrade() {
        int duplicates = MergeLogic.getInstance().getTotalDuplicatesCount();
        ConfigurationLogic configurationLogic = ConfigurationLogic.getInstance();
        // The offer is skipped if it was already made this instance, if nothing was found, or if
        // the configuration allows merging that many duplicates. For example, 12 duplicates with
        // canMerge(12) false shows the dialog.
        if (upgradeOffered || duplicates <= 0 || configurationLogic.canMerge(duplicates)) {
            return;
        }
        upgradeOffered = true;
        // A one-element array lets the anonymous listener dismiss a dialog that is only created
        // after the listener exists.
        final Dialog[] dialog = new Dialog[1];
        AutomaticMergeUpgradeDialog view = new AutomaticMergeUpgradeDialog(requireContext(), new AutomaticMergeUpgradeDialog.DialogClickListener() {
            @Override
            public void onUpgradeClick() {
                dialog[0].dismiss();
                Intent intent = new Intent(getActivity(), GoProActivity.class);
                intent.putExtra("go_pro_details_text", configurationLogic.getNoMergeDetailsString(getActivity()));
                intent.putExtra("go_pro_action", "Merge contacts - Automatic");
                startActivity(intent);
            }

            @Override
            public void onLaterClick() {
                dialog[0].dismiss();
            }
        });
        // show() both builds and displays the dialog, and its result fills the holder the click
        // callbacks read.
        dialog[0] = new AlertDialog.Builder(requireContext()).setView(view).show();
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
