/*
 * Shows one duplicates group taken from the fragment arguments: the merged contact's name and
 * avatar, the value the contacts share when there is one, and a row for each contact in the group.
 * The group type and child position from the arguments are used only to tell MergeLogic which
 * group to ignore. After that the screen pops itself off the back stack.
 */
package com.milavio.ui.fragments.merge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.milavio.R;
import com.milavio.data.MergeEntity;
import com.milavio.data.contact.Contact;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.ui.views.ContactAvatar;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

/**
 * One group of duplicates (the review's info icon): the contact they merge into, the value they
 * share and each of the contacts; "Not duplicates" ignores the group from now on.
 */
public class MergeDetailsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_merge_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = requireArguments();
        // The caller must supply all three values under exactly these keys. requireArguments
        // throws when the bundle is absent, and the entity is used unchecked from here on.
        final MergeEntity entity = (MergeEntity) arguments.getSerializable("merge_entitiy_data");
        final int groupType = arguments.getInt("merge_entitiy_group_type");
        final int position = arguments.getInt("merge_entitiy_child_position");

        Contact merged = entity.getMergedContact();
        ((TextView) view.findViewById(R.id.name_text_view)).setText(merged.getDisplayName());
        ((ContactAvatar) view.findViewById(R.id.avatar)).setContactDetails(merged.getDisplayName(), merged.getId(), merged.hasPhoto());
        TextView valueView = view.findViewById(R.id.duplicate_value_text_view);
        valueView.setText(entity.getDuplicateValue());
        // When the entity has no shared value (null), the line is hidden rather than left blank.
        valueView.setVisibility(entity.getDuplicateValue() == null ? View.GONE : View.VISIBLE);

        LinearLayout contactsLayout = view.findViewById(R.id.contacts_layout);
        for (Contact contact : entity.getContacts()) {
            // Each row is inflated with attachToRoot set to false, so it receives
            // contacts_layout's layout params without being attached twice. It is then added
            // explicitly.
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.merge_details_contact_item, contactsLayout, false);
            row.setText(contact.getDisplayName());
            contactsLayout.addView(row);
        }

        Button ignoreButton = view.findViewById(R.id.ignore_button);
        UiUtils.styleEnabledButton(ignoreButton, SettingsLogic.getPrimaryColor());
        ignoreButton.setOnClickListener(v -> {
            // The ignore is keyed by group type and position. Popping the back stack then returns
            // to the screen that opened these details.
            MergeLogic.getInstance().ignoreMergeEntity(groupType, position);
            getParentFragmentManager().popBackStack();
        });
        setThemeValues(view);
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
