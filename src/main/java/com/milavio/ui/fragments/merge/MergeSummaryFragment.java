/*
 * Shows groups of merge candidates taken from MergeLogic in a sticky-header list and lets the user
 * pick entities to merge. While groups is null, buildGroups fills groups and groupItemsMap with
 * section headers and clickable groups. rebuildItems then flattens them into visibleItems: only
 * the group at expandedGroupIndex adds its children, and every other group adds one placeholder
 * item. Selection state lives in MergeLogic, keyed by group type and in-group position; each click
 * is forwarded there, then the adapter is refreshed and the merge button recounts. mergeLogic is
 * assigned in registerToLogic and is used in onCreate, so that call has to come first.
 */
package com.milavio.ui.fragments.merge;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.milavio.contacts.R;
import com.milavio.data.MergeEntity;
import com.milavio.data.merge.ExpandableMergeGroup;
import com.milavio.data.merge.ExpandableMergeItem;
import com.milavio.logic.ConfigurationLogic;
import com.milavio.logic.LogicManager;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.activities.GoProActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.ui.adapters.MergeExpandableListAdapter;
import com.milavio.ui.adapters.MergeExpandableListAdapter.OnMergeEntityInfoClickListener;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.DialogUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MergeSummaryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnMergeEntityInfoClickListener {

	private MergeLogic mergeLogic;

	/**
	 * Headers and groups in display order; expandedGroupIndex and countSelected index into this
	 * list.
	 */
	private ArrayList groups;
	private ArrayList visibleItems;
	/**
	 * Keyed by group type; header types map to null, and group types map to their list of
	 * ExpandableMergeItem children.
	 */
	private LinkedHashMap groupItemsMap;

	private Button mergeButton;

	MergeExpandableListAdapter adapter;
	private StickyListHeadersListView listView;

	/**
	 * -1 means no group is expanded; selectAll and the options menu check this value before
	 * acting.
	 */
	int expandedGroupIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// show action bar menu
		setHasOptionsMenu(true);
		
		// Runs before onViewCreated calls buildGroups, whose duplicate-contacts group calls
		// onMergeEntityClick for each of its items.
		mergeLogic.initSelectedMap();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_merge_summary, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mergeButton = (Button) view.findViewById(R.id.button);
		mergeButton.setBackgroundColor(SettingsLogic.getPrimaryColor());
		mergeButton.setOnClickListener(this);

		// Groups are built only once per fragment instance; building them again would call
		// onMergeEntityClick again for every duplicate contact.
		if(groups == null){
			buildGroups();
		}
		
		// Has to run before setupList, because the adapter is handed the visibleItems list that
		// this call fills.
		rebuildItems();
		
		setupList(view);
		
		updateMergeButton();
		
		setThemeValues(view);
	}

	@Override
	protected void setThemeValues(View view) {
		view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
	}

	private void setupList(View view) {
		listView = (StickyListHeadersListView) view.findViewById(R.id.list_view);
		
		// The adapter gets the same list objects, so refilling visibleItems and calling
		// notifyDataSetChanged updates the list without creating a new adapter.
		adapter = new MergeExpandableListAdapter(getActivity(), visibleItems, groups, this);
		
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		listView.setOnHeaderClickListener(new HeaderClickListener(this));
	}

	final void rebuildItems() {
		// Clears the list in place instead of replacing it, which keeps the instance the adapter
		// holds.
		visibleItems.clear();

		ArrayList itemList;
		ExpandableMergeGroup group;
		int groupType;

		for (int i = 0; i < groups.size(); i++) {
			group = (ExpandableMergeGroup) groups.get(i);
			groupType = group.getType();

			// Example: with groups [header 0, contacts 1, header 2, phones 3] and
			// expandedGroupIndex 1, visibleItems becomes placeholder 0, the contacts children,
			// placeholder 2 and placeholder 3. If the index pointed at a header, its null entry
			// would add nothing.
			if (i == expandedGroupIndex && groupItemsMap.containsKey(groupType)) {
				itemList = (ArrayList<ExpandableMergeItem>) groupItemsMap.get(groupType);

				if (itemList != null) {
					visibleItems.addAll(itemList);
				}

				group.setExpanded(true);

			} else {
				// The placeholder has a null entity and position 0, and stands for the group as a
				// whole while it is collapsed.
				visibleItems.add(new ExpandableMergeItem(null, groupType, 0));

				group.setExpanded(false);
			}
		}
	}

	private void addSectionHeader(int sectionTitleId, int groupType) {
		// add section header group
		ExpandableMergeGroup group = new ExpandableMergeGroup(groupType);
		group.setName(getString(sectionTitleId));
		group.setClickable(false);
		groups.add(group);
		
		// Null marks a header type that has no children, while still letting containsKey find it.
		groupItemsMap.put(groupType, null);
	}

	/**
	 * Creates one clickable group plus one child per entity. When autoMergeGroup is true, each
	 * child is passed to MergeLogic at once, as if it had been clicked.
	 */
	private ExpandableMergeGroup addGroup(ArrayList groupEntityList, int groupTitle, int groupImageId, int groupType, boolean autoMergeGroup) {
		// add group
		ExpandableMergeGroup group = new ExpandableMergeGroup(groupType);
		group.setName(getString(groupTitle));
		group.setClickable(true);
		group.setImageId(groupImageId);
		group.setTotalCount(groupEntityList.size());
		groups.add(group);

		
		ArrayList groupItems = new ArrayList<ExpandableMergeItem>();
		ExpandableMergeItem item;
		MergeEntity entity;

		// create merge items in group
		for (int j = 0; j < groupEntityList.size(); j++) {
			entity = (MergeEntity) groupEntityList.get(j);
			// j is the index within this group's list, and together with groupType it forms the
			// key MergeLogic uses for selection.
			item = new ExpandableMergeItem(entity, groupType, j);
			groupItems.add(item);

			if(autoMergeGroup){
				mergeLogic.onMergeEntityClick(item.getGroupType(), item.getPosition());
			}
		}

		// update content map
		groupItemsMap.put(groupType, groupItems);
		
		return group;
	}

	/**
	 * Uses type numbers 0 (duplicates header), 1 (duplicate contacts), 2 (possible-duplicates
	 * header), 3 (phones), 4 (emails) and 5 (similar names). A null or empty source list adds
	 * nothing, so groups stays empty when MergeLogic returns no data.
	 */
	private void buildGroups() {
		groups = new ArrayList<ExpandableMergeGroup>();
		visibleItems = new ArrayList();
		groupItemsMap = new LinkedHashMap();

		// get duplicate contacts entities
		ArrayList groupEntityList = mergeLogic.getDupContactsEntities();
		if (groupEntityList != null && groupEntityList.size() > 0) {
			// add dup header
			addSectionHeader(R.string.Duplicates, 0);
			
			// add dup contacts group
			addGroup(groupEntityList, R.string.Duplicate_Contacts, R.drawable.ic_merge_duplicate_contacts, 1, true);
		}

		// get 'possible duplicate' entities
		ArrayList dupPhonesEntities = mergeLogic.getDupPhonesEntities();
		ArrayList dupEmailsEntities = mergeLogic.getDupEmailsEntities();
		ArrayList similarNamesEntities = mergeLogic.getSimilarNamesEntities();

		boolean shouldAddDupPhones = dupPhonesEntities != null && dupPhonesEntities.size() > 0;
		boolean shouldAddDupEmails = dupEmailsEntities != null && dupEmailsEntities.size() > 0;
		boolean shouldAddDupNames = similarNamesEntities != null && similarNamesEntities.size() > 0;

		// The second header is added only when at least one of the three lists has entries, so no
		// header is shown without groups under it.
		if (shouldAddDupPhones || shouldAddDupEmails || shouldAddDupNames) {
			// add 'choose manually' section header
			addSectionHeader(R.string.Choose_Possible_Duplicates, 2);

			if (shouldAddDupPhones) {
				// add dup phones group
				addGroup(dupPhonesEntities, R.string.Duplicate_Phones, R.drawable.ic_merge_duplicate_phone, 3, false);
			}

			if (shouldAddDupEmails) {
				// add dup emails group
				addGroup(dupEmailsEntities, R.string.Duplicate_Emails, R.drawable.ic_merge_duplicate_email, 4, false);
			}

			if (shouldAddDupNames) {
				// add similar names group
				addGroup(similarNamesEntities, R.string.Similar_Names, R.drawable.ic_merge_similar_names, 5, false);
			}
		}
	}

	@Override
	protected void registerToLogic() {
		mergeLogic = LogicManager.getInstance().getMergeLogic();
		mergeLogic.registerUiHandler(getHandler());
	}

	@Override
	protected void unRegisterFromLogic() {
		mergeLogic.unRegisterUiHandler(getHandler());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.merge_summary_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// get reference to the menu items
		MenuItem item = menu.findItem(R.id.action_select_all);
		
		// show 'select all' only while a group is expanded
		boolean isSelectAllVisible = expandedGroupIndex != -1;
		item.setVisible(isSelectAllVisible);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.action_select_all:
			selectAll();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void selectAll() {
		// Selects the children of the expanded group through onGroupCheckBoxClick with that
		// group's type, then refreshes the rows and the button count.
		if(expandedGroupIndex != -1){
			ExpandableMergeGroup group = (ExpandableMergeGroup) groups.get(expandedGroupIndex);
			int groupType = group.getType();
			
			mergeLogic.onGroupCheckBoxClick(groupType);
			
			adapter.notifyDataSetChanged();
			
			updateMergeButton();
		}
	}
	
	
	private void updateActionBar() {
		
		String title = getString(R.string.Merge);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);

		String subtitle = getString(R.string.Select_contacts_to_merge);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);

	}

	private void updateMergeButton() {
		int selectedCount = countSelected();
		// Example: 3 selected items give "<Merge_verb> (3)". When the count is 0 the button is
		// made unclickable.
		String title = String.format("%s (%s)", getString(R.string.Merge_verb), selectedCount);

		mergeButton.setText(title);
		mergeButton.setClickable(selectedCount > 0);
	}

	/**
	 * Sums MergeLogic's selected count for every type in groups, headers included.
	 */
	private int countSelected() {
		int count = 0;
		ExpandableMergeGroup group;
		for (int i = 0; i < groups.size(); i++) {
			group = (ExpandableMergeGroup) groups.get(i);
			count += mergeLogic.getSelectedEntitiesCount(group.getType());
		}

		return count;
	}

	@Override
	public void onGetDataDone(Object returnValue, int requestId) {
		// Leaves early when the fragment is detached; no result handling follows.
		if (!isAdded() || getActivity() == null) {
			return;
		}

	}

	@Override
	public void onGetDataError(String errorMessage, int requestId) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			ConfigurationLogic logic = ConfigurationLogic.getInstance();
			// When canMerge allows the selected count, a confirmation dialog is shown; otherwise
			// GoProActivity opens with the details text from ConfigurationLogic.
			boolean puchased = logic.canMerge(countSelected());
			
			if(puchased){
				showMergeConfirmation();
			} else {
				String detailsText = logic.getNoMergeDetailsString(getActivity());
				Intent goProIntent = new Intent(getActivity(), GoProActivity.class);
				goProIntent.putExtra("go_pro_details_text", detailsText);
				goProIntent.putExtra("go_pro_action", "Merge contacts - Automatic");
				startActivity(goProIntent);
				// Replaces the default transition of the activity just started with a slide-up
				// animation.
				getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.no_animation);
			}
			break;
		}
	}

	private void showMergeConfirmation() {
		int selectedCount = countSelected();
		
		FragmentActivity activity = getActivity();
		String merge = getString(R.string.Merge_verb);
		String cancel = getString(R.string.Cancel);
		String detailsMessage;
		// A count of 1 uses the singular string; any other count is formatted into the plural
		// string.
		if(selectedCount == 1){
			detailsMessage = getString(R.string.Merge_1_selected_duplicate);
		} else {
			detailsMessage = String.format(getString(R.string.Merge_s_selected_duplicates), selectedCount);
		}
		Dialog dialog = DialogUtils.createTwoButtonsDialog(activity, detailsMessage, merge, cancel, new MergeConfirmListener(this));
		dialog.show();
		
	}

	@Override
	public void onMergeEntityInfoClick(int childPos) {
		// childPos indexes the flattened visibleItems list, not a group's own list.
		ExpandableMergeItem item = (ExpandableMergeItem) visibleItems.get(childPos);
		
		MergeEntity entity = item.getEntity();
		// Placeholder rows carry a null entity, so info clicks on them do nothing.
		if(entity != null){
  			Bundle bundle = new Bundle();
			// Passes the entity together with its group type and in-group position, the same pair
			// MergeLogic uses for selection.
			bundle.putSerializable("merge_entitiy_data", entity);
			bundle.putInt("merge_entitiy_group_type", item.getGroupType());
			bundle.putInt("merge_entitiy_child_position", item.getPosition());

			MergeActivity mergeActivity = (MergeActivity) getActivity();
			mergeActivity.replaceFragment(MergeDetailsFragment.class, bundle, true, true);
			
			// notify rate logic
			LogicManager.getInstance().getRateLogic().increaseUserActions();
		}

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Marks the merge data as modified before the click is forwarded.
		mergeLogic.setModified(true);
		
		ExpandableMergeItem mergeItem  = (ExpandableMergeItem) visibleItems.get(position);
		int groupType = mergeItem.getGroupType();

		// Forwards the group type and the in-group position; the refresh and recount that follow
		// make the change visible.
		mergeLogic.onMergeEntityClick(groupType, mergeItem.getPosition());
		
		adapter.notifyDataSetChanged();
		
		updateMergeButton();		
	}

}
