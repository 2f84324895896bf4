package com.milavio.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.milavio.R;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.events.SettingsChangeEvent;
import com.milavio.logic.AccountsLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.ThemeUtils;
import com.milavio.utils.UiUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Which accounts' contacts the contact lists show. Save keeps the choice (all accounts checked =
 * no filter) and reports it as a settings change.
 */
public class ContactsToDisplayActivity extends BaseActivity {

    private final ArrayList<ContactAccount> accounts = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_to_display);
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.Contacts_to_display);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.root_layout).setBackgroundResource(ThemeUtils.getScreenBackgroundColor());

        if (PermissionUtils.hasContactsPermissions(this))
            accounts.addAll(AccountsLogic.getInstance().getAccountsMap(this).values());
        ArrayList<String> labels = new ArrayList<>();
        for (ContactAccount account : accounts)
            labels.add(String.format("%s\n(%s) %d", account.getName(), account.getAppName(), account.getContactsIds().size()));

        listView = findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        Set<String> shown = SettingsLogic.getInstance().getContactsToDisplay();
        for (int i = 0; i < accounts.size(); i++)
            listView.setItemChecked(i, shown == null || shown.contains(accounts.get(i).getKey()));

        Button saveButton = findViewById(R.id.save_button);
        UiUtils.styleEnabledButton(saveButton, SettingsLogic.getPrimaryColor());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        LinkedHashMap<String, Boolean> choice = new LinkedHashMap<>();
        boolean all = true;
        for (int i = 0; i < accounts.size(); i++) {
            boolean checked = listView.isItemChecked(i);
            choice.put(accounts.get(i).getKey(), checked);
            all &= checked;
        }
        SettingsLogic.getInstance().saveContactsToDisplay(all ? null : choice);
        EventBus.getDefault().post(new SettingsChangeEvent());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
    }
}
