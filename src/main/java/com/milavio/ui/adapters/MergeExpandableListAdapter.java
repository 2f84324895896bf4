/*
 * Feeds a sticky-header list of merge candidates, where each item carries a group type and every
 * item of a type sits under that group's header. mapGroupPositions maps each group type to its
 * index in the groups list, and getHeaderId and getHeaderView use that map to find an item's
 * group. Rows show the merged contact's name, a subtitle chosen by group type, an avatar and a
 * check mark whose state is read from MergeLogic. A group header shows either an expand arrow with
 * a selected-over-total counter or a plain headline, depending on whether the group is clickable.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.contacts.R;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.data.merge.ExpandableMergeGroup;
import com.milavio.data.merge.ExpandableMergeItem;
import com.milavio.logic.LogicManager;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MergeExpandableListAdapter extends ArrayAdapter implements
		StickyListHeadersAdapter {

	/** Hears a tap on a row's info icon, with the row's position. */
	public interface OnMergeEntityInfoClickListener {
		void onMergeEntityInfoClick(int childPos);
	}

	/**
	 * Receives the list position of a row whose info icon was tapped, through
	 * InfoButtonClickListener.
	 */
	OnMergeEntityInfoClickListener onInfoClickListener;
	private int clickableBackground;
	private ArrayList groups;
	/**
	 * Maps a group type to its index in groups; it is built once in the constructor, so groups
	 * added later have no entry.
	 */
	private HashMap groupPositions;
	private MergeLogic mergeLogic;
	private Drawable checkOnDrawable;
	private Drawable checkOffDrawable;

	private int titleColor;
	private int subtitleColor;

	private int headlineColor;
	private int dividerColor;
	private int screenBackgroundColor;

	private int editModeSelectedBackground;
	private int editModeBackground;

	/**
	 * Shared holder set by getView and read by setSubtitle, so setSubtitle is valid only right
	 * after getView assigns it.
	 */
	private MergeChildViewHolder holder;


	public MergeExpandableListAdapter(Context ctx, List items, ArrayList groups,
			OnMergeEntityInfoClickListener onInfoClickListener) {
		super(ctx, 0, items);

		this.groups = groups;
		this.onInfoClickListener = onInfoClickListener;
		mergeLogic = LogicManager.getInstance().getMergeLogic();

		// Must run before any header is requested, since both header methods look up each item's
		// group type in this map.
		mapGroupPositions();

		Resources res = getContext().getResources();

		checkOnDrawable = res.getDrawable(R.drawable.btn_check_on_holo);
		checkOnDrawable.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

		checkOffDrawable = res.getDrawable(R.drawable.btn_check_off_holo);
		checkOffDrawable.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

		titleColor = res.getColor(ThemeUtils.getTitleColor());
		subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
		clickableBackground = ThemeUtils.getClickableBackgroundSelector();

		headlineColor = res.getColor(ThemeUtils.getHeadlineTextColor());
		dividerColor = ThemeUtils.getDividerColor();
		screenBackgroundColor = ThemeUtils.getScreenBackgroundColor();

		editModeSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
		editModeBackground = ThemeUtils.getEditModeBackgroundSelector();
	}

	private void mapGroupPositions() {

		groupPositions = new HashMap();

		// Keyed by type, so if two groups share a type the later index wins. For groups with types
		// 1 and 3 in that order, the map is {1: 0, 3: 1}.
		for (int i = 0; i < groups.size(); i++) {
			groupPositions.put(((ExpandableMergeGroup) groups.get(i)).getType(), i);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ExpandableMergeItem expandableMergeItem = (ExpandableMergeItem) getItem(position);

		// An item with no entity becomes an empty view marked GONE, so it takes no space but still
		// counts as a row under its header.
		if (expandableMergeItem.getEntity() == null) {

			// items without an entity are shown as a hidden placeholder
			convertView = new View(getContext());
			convertView.setVisibility(View.GONE);

		} else {

			int layout = R.layout.expandable_merge_child_item;

			// A fresh row is inflated on every call and convertView is not reused, so no state
			// from an earlier row carries over.
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);

			holder = new MergeChildViewHolder();

			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
			holder.avatar = (ContactAvatar) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.infoButton = (ImageView) convertView.findViewById(R.id.info_image_view);

			convertView.setTag(holder);

			holder.title.setTextColor(titleColor);
			holder.subtitle.setTextColor(subtitleColor);

			holder.infoButton.setBackgroundResource(clickableBackground);
			holder.infoButton.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

			convertView.setBackgroundResource(clickableBackground);

			MergeEntity item = expandableMergeItem.getEntity();
			int itemCategory = expandableMergeItem.getGroupType();

			Contact mostInformativeContact = item.getMergedContact();
			String name = mostInformativeContact.getDisplayName();

			holder.title.setText(name);
			// Must come after the holder is assigned above, since setSubtitle writes into
			// holder.subtitle.
			setSubtitle(itemCategory, item);

			// Selection is looked up by group type and the item's own position inside its group,
			// not by its list position.
			if (mergeLogic.isChildSelected(itemCategory, expandableMergeItem.getPosition())) {
				holder.checkbox.setImageDrawable(checkOnDrawable);
			} else {
				holder.checkbox.setImageDrawable(checkOffDrawable);
			}

			holder.avatar.setContactDetails(mostInformativeContact.getDisplayName(),
					mostInformativeContact.getId(),
					mostInformativeContact.hasPhoto());

			// The listener gets the list position, which differs from the in-group position used
			// for selection above.
			holder.infoButton.setOnClickListener(new InfoButtonClickListener(this, position));
		}

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		ExpandableMergeItem item = (ExpandableMergeItem) getItem(position);
		int itemCategory = item.getGroupType();
		// The item's group type must be a key in the map; the index found there selects the group
		// whose header is drawn.
		ExpandableMergeGroup group = (ExpandableMergeGroup) groups.get(((Integer) groupPositions.get(itemCategory)).intValue());

		// Clickable groups get the expandable header: an expanded group shows the selected
		// background and an up arrow, and a collapsed one shows the plain background and a down
		// arrow.
		if (group.isClickable()) {

			convertView = LayoutInflater.from(getContext()).inflate(R.layout.expandable_merge_group_item, parent, false);

			TextView title = (TextView) convertView.findViewById(R.id.merge_title);
			TextView counter = (TextView) convertView.findViewById(R.id.merge_counter);
			ImageView icon = (ImageView) convertView.findViewById(R.id.merge_image);
			ImageView arrow = (ImageView) convertView.findViewById(R.id.image_expand_arrow);

			boolean isSelected = group.isExpanded();

			if (isSelected) {
				convertView.setBackgroundResource(editModeSelectedBackground);
				arrow.setImageResource(R.drawable.expand__arrow_up);
			} else {
				convertView.setBackgroundResource(editModeBackground);
				arrow.setImageResource(R.drawable.expand__arrow_down);
			}

			arrow.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

			title.setText(group.getName());
			updateCounter(group, counter);

			int imageId = group.getImageId();
			// An image id of -1 hides the icon.
			if (imageId != -1) {
				icon.setImageResource(imageId);
				icon.setVisibility(View.VISIBLE);
				icon.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

			} else {
				icon.setVisibility(View.GONE);
			}

		} else {

			convertView = LayoutInflater.from(getContext())
					.inflate(R.layout.list_view_headline, parent, false);
			convertView.setBackgroundResource(screenBackgroundColor);
			TextView title = (TextView) convertView.findViewById(R.id.text_view);
			title.setText(group.getName());
			title.setTextColor(headlineColor);
			convertView.findViewById(R.id.divider).setBackgroundResource(dividerColor);
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		ExpandableMergeItem item = (ExpandableMergeItem) getItem(position);
		int category = item.getGroupType();
		// Items of the same type share one header id, the group's index, which is how the sticky
		// list gathers them under a single header.
		return ((Integer) groupPositions.get(category)).intValue();
	}

	private void setSubtitle(int groupType, MergeEntity item) {

		String subtitle = "";

		// Type 1 shows the contact count, so four contacts give "4 contacts"; types 3, 4 and 5
		// show the joined names; any other type leaves an empty subtitle.
		switch (groupType) {
			case 1:
				// show number of contacts
				subtitle = String.format("%s contacts", item.getContacts().size());
				break;

			case 3:
			case 4:
			case 5:
				// show a list of contacts names
				subtitle = item.getContactsNamesString();
				break;

			default:
				break;
		}

		holder.subtitle.setText(subtitle);
	}

	private void updateCounter(ExpandableMergeGroup group, TextView counterView) {

		int selected = mergeLogic.getSelectedEntitiesCount(group.getType());
		int total = group.getTotalCount();

		// Shows selected over total, so 2 of 10 gives "2 / 10" in bold primary color; with none
		// selected, "0 / 10" uses the normal subtitle style.
		String counter = selected + " / " + total;
		counterView.setText(counter);

		int color;
		int typeface;
		if (selected > 0) {
			color = SettingsLogic.getPrimaryColor();
			typeface = Typeface.BOLD;
		} else {
			color = subtitleColor;
			typeface = Typeface.NORMAL;
		}

		counterView.setTextColor(color);
		counterView.setTypeface(null, typeface);
	}
}
