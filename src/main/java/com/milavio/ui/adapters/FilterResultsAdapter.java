/*
 * Shows filter results as rows with a title, an optional subtitle and a count of matching
 * contacts. The list is held in its own field rather than passed to the superclass, so getCount
 * and getView read that field directly.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milavio.contacts.R;
import com.milavio.data.filterresult.FilterResult;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class FilterResultsAdapter extends ArrayAdapter {

	private ArrayList results;
	private LayoutInflater inflater;
	private FilterResultViewHolder holder;
	private Context context;
	private int titleColor;
	private int subtitleColor;
	private int clickableBackground;

	public FilterResultsAdapter(Context context, ArrayList filterResults) {
		// No item list is passed up, so the superclass holds no items and its getItem is not used;
		// getCount below supplies the row count.
		super(context, R.layout.filter_results_list_item);

		this.context = context;
		this.results = filterResults;
		inflater = LayoutInflater.from(this.context);

		Resources res = getContext().getResources();
		titleColor = res.getColor(ThemeUtils.getTitleColor());
		subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
		clickableBackground = ThemeUtils.getClickableBackgroundSelector();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FilterResult filterResult = (FilterResult) results.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.filter_results_list_item, null);
			holder = new FilterResultViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.counter = (TextView) convertView.findViewById(R.id.counter);

			convertView.setTag(holder);

		} else {
			holder = (FilterResultViewHolder) convertView.getTag();
		}

		holder.title.setText(filterResult.getTitle());

		String subtitle = filterResult.getSubtitle();
		// A null subtitle hides the view and leaves a title-only row; an empty string still shows
		// it.
		if (subtitle != null) {
			holder.subtitle.setText(subtitle);
			holder.subtitle.setVisibility(View.VISIBLE);
		} else {
			holder.subtitle.setVisibility(View.GONE);
		}

		ArrayList contactIds = filterResult.getContactsIds();
		// The counter is the size of the contact id list, so three ids show "3".
		int count = contactIds.size();
		holder.counter.setText(String.valueOf(count));

		convertView.setBackgroundResource(clickableBackground);
		holder.title.setTextColor(titleColor);
		holder.subtitle.setTextColor(subtitleColor);
		holder.counter.setTextColor(subtitleColor);

		return convertView;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is never called in that case.
		return results == null ? 0 : results.size();
	}
}
