/*
 * Renders a list of FilterListItem entries in which some positions are section headers and the
 * rest are rows with an image, a title, a count and a progress bar. getView picks a layout through
 * isSection, which compares the item's own type from getItemViewType with
 * FilterListItem.TYPE_SECTION. It then fills the shared viewHolder field, and the bind helpers
 * read that field. Rows whose count is -1 show a spinner and are disabled, and headers are never
 * enabled.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milavio.contacts.R;
import com.milavio.data.FilterListItem;

import java.util.ArrayList;

public class MergeListAdapter extends ArrayAdapter {

	/**
	 * Holds the views of the position being bound right now; getView replaces it on every call, so
	 * the bind helpers only work when they run straight after it is filled.
	 */
	private MergeItemViewHolder viewHolder;
	private LayoutInflater inflater;
	private Context context;

	public MergeListAdapter(Context context, ArrayList data) {
		super(context, R.layout.filters_list_item, data);

		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		boolean isSection = isSection(position);
		
		// a new view is inflated for every position
		if (isSection) {
			view = inflater.inflate(R.layout.list_view_headline, null);
			viewHolder = new MergeItemViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.text_view);
		} else {
			view = inflater.inflate(R.layout.merge_list_item, null);
			viewHolder = new MergeItemViewHolder();
			viewHolder.image = (ImageView) view.findViewById(R.id.merge_image);
			viewHolder.title = (TextView) view.findViewById(R.id.merge_title);
			viewHolder.counter = (TextView) view.findViewById(R.id.merge_counter);
			viewHolder.selectedText = (TextView) view.findViewById(R.id.selected_textView);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			viewHolder.divider = view.findViewById(R.id.divider);
		}

		FilterListItem listItem = (FilterListItem) getItem(position);
		
		if (isSection) {
			bindSectionTitle(listItem);
		} else {
			bindItemView(view, listItem, position);
		}
		
		return view;
	}

	private void bindItemView(View view, FilterListItem listItem, int position) {
		// set text
		viewHolder.title.setText(listItem.getTitle());
		viewHolder.title.setTextColor(context.getResources().getColor(R.color.title_light));

		// set image
		bindImage(listItem);

		// the count, or a progress bar while it is not known yet (-1)
		viewHolder.counter.setText(listItem.getCounter() > -1 ? String.valueOf(listItem.getCounter()) : "");
		// Example: a counter of 0 shows "0" and hides the spinner, while a counter of -1 shows
		// empty text and a visible spinner.
		viewHolder.progressBar.setVisibility(listItem.getCounter() > -1 ? View.GONE : View.VISIBLE);
		
        updateDivider(position);
	}
	
    // hide item divider if last item or followed by a section
	private void updateDivider(int position) {
        // With 5 items, position 4 is the last one, so the check stops there; the ||
        // short-circuits, so isSection(position + 1) never asks for an item past the end.
        if (position == getCount() - 1 || isSection(position + 1)) {
            viewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }
	}
	
	private void bindSectionTitle(FilterListItem listItem) {
	    viewHolder.title.setText(listItem.getTitle());
	}
	
	private void bindImage(FilterListItem listItem) {
        viewHolder.image.setVisibility(View.VISIBLE);
        viewHolder.image.setImageResource(listItem.getImageId());
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false for headers and for rows whose count is still -1, so rows that are still
		// loading cannot be tapped.
		return !isSection(position) ? ((FilterListItem) getItem(position)).getCounter() > -1 : false;
	}

	// item type 200 marks a section header
	public boolean isSection(int position) {
		return getItemViewType(position) == FilterListItem.TYPE_SECTION;
	}

	@Override
	public int getItemViewType(int position) {
		return ((FilterListItem) getItem(position)).getType();
	}

}
