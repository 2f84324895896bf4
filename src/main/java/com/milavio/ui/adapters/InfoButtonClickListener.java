package com.milavio.ui.adapters;

import android.view.View;

/** A tap on a merge row's info icon: tells the adapter's listener the row's position. */
class InfoButtonClickListener implements View.OnClickListener {

    private final MergeExpandableListAdapter adapter;
    private final int position;

    InfoButtonClickListener(MergeExpandableListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (adapter.onInfoClickListener != null) {
            adapter.onInfoClickListener.onMergeEntityInfoClick(position);
        }
    }
}
