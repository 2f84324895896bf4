/*
 * Renders backup records as list rows, each showing the type, date, account count with file size,
 * contact count, a type icon and a check mark. Theme colors and tinted check drawables are
 * resolved once in the constructor and reused for every row. The editMode flag, set from outside
 * through setInEditMode, picks the row background and text colors. It also decides whether the
 * check mark takes taps, which go to a listener built with the row position.
 */
package com.milavio.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.contacts.R;
import com.milavio.data.backup.BackupMetaDataV2;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class BackupsAdapter extends ArrayAdapter {

	/**
	 * Read on every getView call; changing it does not restyle rows already on screen.
	 */
	private boolean editMode;
	private int titleColor;
	private int subtitleColor;
	private int clickableBackground;
	private int editModeSelectedBackground;
	private int editModeBackground;
	private int editModeSubtitleSelectedColor;
	private ColorStateList editModeSubtitleColors;
	private Drawable checkOnDrawable;
	private Drawable checkOffDrawable;

	private LayoutInflater inflater;
	/**
	 * Reassigned on each getView call to the holder of the row being bound, so it is meaningful
	 * only during that call.
	 */
	private BackupsViewHolder holder;
	private Context context;

	OnCheckBoxClickListener onCheckBoxClickListener;

	public BackupsAdapter(Context context, ArrayList logFiles, OnCheckBoxClickListener onCheckBoxClickListener) {
		super(context, R.layout.backups_list_item, logFiles);

		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.onCheckBoxClickListener = onCheckBoxClickListener;

		Resources res = getContext().getResources();
		titleColor = res.getColor(ThemeUtils.getTitleColor());
		subtitleColor = res.getColor(ThemeUtils.getSubtitleColor());
		clickableBackground = ThemeUtils.getClickableBackgroundSelector();
		editModeSelectedBackground = ThemeUtils.getEditModeSelectedBackground();
		editModeBackground = ThemeUtils.getEditModeBackgroundSelector();
		editModeSubtitleSelectedColor = res.getColor(ThemeUtils.getEditModeSubtitleTextSelected());
		editModeSubtitleColors = res.getColorStateList(ThemeUtils.getEditModeSubtitleTextSelector());

		// Tinted once with the primary color; the same two drawable objects are handed to every
		// row's check mark.
		checkOnDrawable = res.getDrawable(R.drawable.btn_check_on_holo);
		checkOnDrawable.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
		checkOffDrawable = res.getDrawable(R.drawable.btn_check_off_holo);
		checkOffDrawable.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BackupMetaDataV2 item = (BackupMetaDataV2) getItem(position);
		// A new row is inflated and its views are cached in a holder stored as the view's tag. A
		// recycled row reuses that tag, so every field below must be reset on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.backups_list_item, parent, false);
			holder = new BackupsViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.secondSubtitle = (TextView) convertView.findViewById(R.id.second_subtitle);
			holder.icon = (ImageView) convertView.findViewById(R.id.backup_restore_icon);
			holder.counter = (TextView) convertView.findViewById(R.id.counter);
			holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);

			convertView.setTag(holder);

		} else {
			holder = (BackupsViewHolder) convertView.getTag();
		}

		String title = item.getTypeString();
		holder.title.setText(title);

		// get date
		String date = StringsUtils.getFullDateString(item.getDate());

		String formatedSize = StringsUtils.getFileSizeString(item.getByteSize());
		String formatToApend = "%s";
		// The format has a single slot, so the subtitle is just the date string.
		String s = String.format(formatToApend, date);
		holder.subtitle.setText(s);

		// second line subtitle
		ArrayList list = item.getBackupInfoList();
		if (list == null) {
			holder.secondSubtitle.setText("");
		} else {
			int groups = list.size();
			String accountsFormat = "%s (%s)";
			String countString;
			String firstPart;
			// Exactly one account shows the single-account text with the size, as in "<single> (2
			// MB)". Any other count, including zero, shows the number before the plural word, as
			// in "3 <accounts> (2 MB)".
			if (groups == 1) {
				String single = getContext().getString(R.string.Single_account);
				countString = String.format(accountsFormat, single, formatedSize);
			} else {
				firstPart = getContext().getString(R.string.Accounts);
				countString = String.format("%s %s (%s)", groups, firstPart, formatedSize);
			}
			holder.secondSubtitle.setText(countString);
		}

		int count = item.getCount();
		holder.counter.setText(String.valueOf(count));

		int type = item.getType();
		// Only the three listed types set an icon; any other type leaves whatever icon the
		// recycled row last showed.
		switch (type) {
			case BackupMetaDataV2.TYPE_FULL:
				holder.icon.setImageResource(R.drawable.ic_backup_full_icon);
				break;

			case BackupMetaDataV2.TYPE_DELETE:
				holder.icon.setImageResource(R.drawable.ic_backup_delete_icon);
				break;

			case BackupMetaDataV2.TYPE_MERGE:
				holder.icon.setImageResource(R.drawable.ic_backup_merge_icon);
				break;
		}

		holder.icon.setColorFilter(SettingsLogic.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

		holder.title.setTextColor(titleColor);

		boolean checked = item.isChecked();
		// In edit mode the checked flag chooses between the selected and unselected styles;
		// outside edit mode every row gets the plain clickable background and subtitle color.
		if (editMode) {
			if (checked) {
				convertView.setBackgroundResource(editModeSelectedBackground);
				holder.subtitle.setTextColor(editModeSubtitleSelectedColor);
				holder.secondSubtitle.setTextColor(editModeSubtitleSelectedColor);
				holder.counter.setTextColor(editModeSubtitleSelectedColor);

			} else {
				convertView.setBackgroundResource(editModeBackground);
				holder.subtitle.setTextColor(editModeSubtitleColors);
				holder.secondSubtitle.setTextColor(editModeSubtitleColors);
				holder.counter.setTextColor(editModeSubtitleColors);

			}
		} else {
			convertView.setBackgroundResource(clickableBackground);
			holder.subtitle.setTextColor(subtitleColor);
			holder.secondSubtitle.setTextColor(subtitleColor);
			holder.counter.setTextColor(subtitleColor);

		}

		// The check mark reflects the item's checked flag in either mode.
		if (checked) {
			holder.checkbox.setImageDrawable(checkOnDrawable);
		} else {
			holder.checkbox.setImageDrawable(checkOffDrawable);
		}

		// The check mark takes taps only outside edit mode, and only then gets a listener tied to
		// this row's position.
		holder.checkbox.setClickable(!editMode);
		if (holder.checkbox.isClickable()) {
			holder.checkbox.setOnClickListener(new BackupsCheckBoxClickListener(this, position));
		}

		return convertView;
	}

	/**
	 * Takes effect only when rows are drawn again, so callers need to trigger a redraw, such as
	 * notifyDataSetChanged, after changing it.
	 */
	public void setInEditMode(boolean inEditMode) {
		this.editMode = inEditMode;
	}
}
