/*
 * Hosts the call-log details fragment under a toolbar with an up arrow. The title comes from the
 * grouped call logs passed in the intent, and the up arrow closes the screen.
 */
package com.milavio.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.milavio.R;
import com.milavio.data.calllog.GroupedCallLogs;
import com.milavio.ui.fragments.home.CallLogDetailsFragmentOld;

/**
 * The calls of one number. Started with the number's GroupedCallLogs in "bundle_call_log", which
 * the fragment reads from this activity's intent.
 */
public class CallLogDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same layout ContactDetailsActivity uses, and it must supply both the toolbar
        // and fragment_container ids.
        setContentView(R.layout.activity_contact_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            // A missing or absent extra leaves the title null instead of failing.
            GroupedCallLogs callLogs = (GroupedCallLogs) getIntent().getSerializableExtra("bundle_call_log");
            actionBar.setTitle(callLogs != null ? callLogs.getTitle() : null);
        }
        // The fragment is added only on a fresh start. After recreation, the fragment manager
        // restores the existing one, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new CallLogDetailsFragmentOld())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes, returning to whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
