/*
 * Keeps a local list of the address book's groups that backs a RecyclerView adapter, and loads it
 * from GroupsLogic when the view is created. The public onGroupCreated, onGroupModified and
 * onGroupDeleted hooks change that list in place or reload it. Every change ends in showGroups,
 * which refreshes the adapter and shows the empty text only while the list is empty. GroupsAdapter
 * reads the outer list directly, so each change to the list must be followed by a notify.
 */
package com.milavio.ui.fragments.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milavio.R;
import com.milavio.data.groups.GroupMetaData;
import com.milavio.logic.GroupsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The home's Groups section: the address book's groups with their member counts.
 */
public class GroupsFragment extends BaseFragment {

    /**
     * Shared with GroupsAdapter, which keeps no copy of its own.
     */
    private final List<GroupMetaData> groups = new ArrayList<>();
    private final GroupsAdapter adapter = new GroupsAdapter();
    /**
     * Set in onCreateView; setThemeValues and showGroups both use it, so they assume the view
     * already exists.
     */
    private TextView emptyTextView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        emptyTextView = view.findViewById(R.id.empty_text_view);
        // Runs after emptyTextView is set, because showGroups needs it.
        loadGroups();
        return view;
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
        emptyTextView.setTextColor(getResources().getColor(ThemeUtils.getSubtitleColor()));
    }

    /**
     * Replaces the list's contents rather than the list object, so the adapter keeps reading the
     * same list.
     */
    private void loadGroups() {
        groups.clear();
        groups.addAll(GroupsLogic.getInstance().getGroups());
        showGroups();
    }

    private void showGroups() {
        adapter.notifyDataSetChanged();
        emptyTextView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Appends at the end without checking whether a group with the same id is already in the list.
     */
    public void onGroupCreated(GroupMetaData group) {
        groups.add(group);
        showGroups();
    }

    public void onGroupModified() {
        loadGroups();
    }

    public void onGroupDeleted(GroupMetaData group) {
        for (int i = 0; i < groups.size(); i++) {
            // Removes every entry with the same id; i-- steps back so the element shifted into the
            // removed slot is checked too. Example: with ids [a, b, b], removing b at index 1 sets
            // i to 0, and the next pass at index 1 finds the second b.
            if (groups.get(i).getId().equals(group.getId())) groups.remove(i--);
        }
        showGroups();
    }

    private class GroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            GroupMetaData group = groups.get(position);
            holder.titleView.setText(group.getTitle());
            // The member count picks the plural form and also fills in the number; in English, for
            // example, a count of 1 selects the singular form.
            holder.countView.setText(getResources().getQuantityString(R.plurals.d_contacts, group.getMembersCount(), group.getMembersCount()));
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView countView;

        GroupViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            countView = itemView.findViewById(R.id.subtitle);
        }
    }
}
