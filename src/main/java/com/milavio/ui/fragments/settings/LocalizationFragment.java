/*
 * Lists every entry of SettingsLogic.LOCALIZATIONS by its display name as a single-choice list,
 * with the saved preference checked. Picking a different entry saves it, posts a
 * SettingsChangeEvent, and recreates the activity so that everything is redrawn in the new
 * language.
 */
package com.milavio.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.milavio.R;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.BaseFragment;
import com.milavio.utils.ThemeUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;

/**
 * The display language: the device's or one the app has texts in. A choice is saved, reported
 * as a settings change and shown at once (the screen is made again in the new language).
 */
public class LocalizationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_localization, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final SettingsLogic logic = SettingsLogic.getInstance();
        String[] names = new String[SettingsLogic.LOCALIZATIONS.length];
        // names is built in parallel with LOCALIZATIONS, so a list position is also the index of
        // its tag.
        for (int i = 0; i < names.length; i++) names[i] = logic.getLocalizationName(getContext(), SettingsLogic.LOCALIZATIONS[i]);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
        String current = logic.getLocalizationPref();
        // A null preference is compared as an empty string. A preference that is not in the list
        // gives indexOf -1, which Math.max turns into the first row.
        listView.setItemChecked(Math.max(0, Arrays.asList(SettingsLogic.LOCALIZATIONS).indexOf(current == null ? "" : current)), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String tag = SettingsLogic.LOCALIZATIONS[position];
                String previous = logic.getLocalizationPref();
                // Tapping the entry already saved returns early, avoiding a needless save, event
                // and activity recreation.
                if (tag.equals(previous == null ? "" : previous)) return;
                // The tag is saved before the event is posted and the activity is recreated, so
                // anything reading the preference afterwards sees the new value.
                logic.saveLocalization(tag);
                EventBus.getDefault().post(new SettingsChangeEvent());
                getActivity().recreate();
            }
        });
    }

    @Override
    protected void setThemeValues(View view) {
        view.setBackgroundResource(ThemeUtils.getScreenBackgroundColor());
    }
}
