/*
 * EventBus registration spans onCreate to onDestroy, and both subscribers run on the main thread.
 * A fresh launch shows the progress bar until SYNC_DONE arrives. The first fragment is built by
 * class name through the fragment factory.
 */
package com.milavio.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.milavio.contacts.R;
import com.milavio.events.ReplaceFragmentEvent;
import com.milavio.events.ToolEvent;
import com.milavio.logic.SyncLogic;
import com.milavio.ui.fragments.sync.SyncResultsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The photos and updates tool's screens. It runs the tool (SyncLogic), then shows the fragment the
 * intent names in EXTRA_FRAGMENT (a class name; the results by default), and puts in its place the
 * screens that ReplaceFragmentEvent asks for, which Back leaves again.
 */
public class SyncActivity extends BaseActivity {

    /**
     * Must be a fully qualified class name that the activity's class loader can resolve.
     */
    public static final String EXTRA_FRAGMENT = "fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        setActivityColors();
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        EventBus.getDefault().register(this);
        // Only a fresh start runs the tool. After recreation, the fragment manager restores the
        // shown fragment, so the progress bar is hidden instead of waiting for another SYNC_DONE.
        if (savedInstanceState == null) {
            SyncLogic.getInstance().startPhotosToolAsync(getApplicationContext());
        } else {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so it pops a replaced screen before it leaves the
        // activity.
        onBackPressed();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolEvent(ToolEvent event) {
        // Other tools' events are ignored, and so is a SYNC_DONE that arrives while the container
        // already holds a fragment, so a repeated event does not add a second first screen.
        if (event.tool != ToolEvent.SYNC_DONE || getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) return;
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), name != null ? name : SyncResultsFragment.class.getName());
        // Adds the fragment at once and does not throw if the event lands after the state was
        // saved, though such an addition may not survive a restore.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitNowAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReplaceFragmentEvent(ReplaceFragmentEvent event) {
        // The fragment manager instantiates event.fragmentClass with event.arguments, and the
        // unnamed back stack entry lets Back pop it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, event.fragmentClass, event.arguments)
                .addToBackStack(null)
                .commit();
    }
}
