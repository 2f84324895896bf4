/*
 * Builds the filter tab bar from the TABS ids, highlights the chosen tab and fills the list with
 * the duplicate groups MergeLogic computes for that tab. onViewCreated wires each tab's click to
 * selectTab and then selects tab 0. selectTab records the tab in selectedTab, runs the search on
 * BackThreadLogic's executor and posts the result back to the main thread through handler. The
 * selectedTab check on return drops results for a tab the user has already left.
 */
package com.milavio.ui.fragments.filters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.milavio.R;
import com.milavio.logic.BackThreadLogic;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.adapters.FilterResultsAdapter;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The Filters section: one tab for each kind of duplicate (contacts, phones, emails, similar
 * names); the chosen tab lists what MergeLogic finds of that kind, searched on the background
 * thread.
 */
public class FiltersContainerFragment extends BaseFragment {

    /**
     * The order matters: a tab's index here is the case selectTab switches on, so index 3 and any
     * later one search similar names.
     */
    private static final int[] TABS = {R.id.filter_contacts, R.id.filter_phones, R.id.filter_emails, R.id.filter_similar_names};

    /**
     * Bound to the main looper; background results are posted through it because list views may
     * only be changed on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ListView listView;
    private View[] tabs;
    /**
     * Index of the tab whose results should be shown; it stays -1 until the first selectTab.
     */
    private int selectedTab = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filters_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_text_view));
        tabs = new View[TABS.length];
        for (int i = 0; i < TABS.length; i++) {
            // Copied to a final local so each click lambda captures its own index.
            final int tab = i;
            tabs[i] = view.findViewById(TABS[i]);
            tabs[i].setOnClickListener(v -> selectTab(tab));
        }
        setThemeValues(view);
        // Loads the first tab as soon as the view appears.
        selectTab(0);
    }

    private void selectTab(final int tab) {
        selectedTab = tab;
        // Each tab is cast to TextView, so every id in TABS must name a TextView in the layout.
        for (int i = 0; i < tabs.length; i++) {
            ((TextView) tabs[i]).setTextColor(i == tab ? SettingsLogic.getPrimaryColor()
                    : getResources().getColor(ThemeUtils.getSubtitleColor()));
        }
        // The application context outlives the fragment, so the background search does not need
        // the fragment to stay attached.
        final Context context = requireContext().getApplicationContext();
        BackThreadLogic.getInstance().execute(() -> {
            MergeLogic logic = MergeLogic.getInstance();
            LinkedHashMap<?, ?> results;
            switch (tab) {
                case 0: results = logic.createDupContactsMap(context); break;
                case 1: results = logic.createDupPhonesMap(context); break;
                case 2: results = logic.createDupEmailsMap(context); break;
                default: results = logic.createSimilarNamesMap(context); break;
            }
            // Only the map's values reach the adapter, in the map's insertion order; the keys are
            // dropped.
            final ArrayList<Object> list = new ArrayList<>(results.values());
            handler.post(() -> {
                // Example: tap phones (1) and then emails (2) quickly; when the phones result
                // arrives selectedTab is 2, so it is dropped. isAdded stops a detached fragment
                // from setting the adapter.
                if (isAdded() && selectedTab == tab) {
                    listView.setAdapter(new FilterResultsAdapter(getActivity(), list));
                }
            });
        });
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
