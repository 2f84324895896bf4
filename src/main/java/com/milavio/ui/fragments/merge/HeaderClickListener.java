package com.milavio.ui.fragments.merge;

import android.view.View;

import com.milavio.data.merge.ExpandableMergeItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** A tap on a group's header expands that group, or collapses it when it was expanded. */
class HeaderClickListener implements StickyListHeadersListView.OnHeaderClickListener {

    private final MergeSummaryFragment fragment;

    HeaderClickListener(MergeSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView listView, View header, int itemPosition, long headerId,
                              boolean currentlySticky) {
        // The header id is the group's index in the fragment's groups (MergeExpandableListAdapter.getHeaderId);
        // section headers (types 0 and 2) are not clickable.
        int groupIndex = (int) headerId;
        int groupType = ((ExpandableMergeItem) fragment.adapter.getItem(itemPosition)).getGroupType();
        if (groupType == 0 || groupType == 2) {
            return;
        }
        fragment.expandedGroupIndex = fragment.expandedGroupIndex == groupIndex ? -1 : groupIndex;
        fragment.rebuildItems();
        fragment.adapter.notifyDataSetChanged();
        fragment.requireActivity().invalidateOptionsMenu();
    }
}
