package com.milavio.ui.activities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A tap on a drawer row selects its section.
 */
class NavigationItemClickListener implements View.OnClickListener {

    private final ContactsAppActivity.NavigationDrawerAdapter.NavigationDrawerViewHolder holder;
    private final ContactsAppActivity.NavigationDrawerAdapter adapter;

    NavigationItemClickListener(ContactsAppActivity.NavigationDrawerAdapter.NavigationDrawerViewHolder holder,
                                ContactsAppActivity.NavigationDrawerAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) adapter.activity.selectNavItem(position);
    }
}
