/*
 * Hosts the settings fragments in one container. onCreate applies the theme before super.onCreate
 * and the chosen locale before the layout is inflated. SettingsFragment is added only on a fresh
 * start, because a restored state brings the fragment back by itself. Sub-pages arrive through
 * onReplaceFragment, which builds the fragment class reflectively, pushes it onto the back stack
 * and sets the toolbar title.
 */
package com.milavio.ui.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.milavio.R;
import com.milavio.interfaces.OnSettingsInteractionListener;
import com.milavio.logic.SettingsLogic;
import com.milavio.ui.fragments.settings.SettingsFragment;
import com.milavio.utils.ThemeUtils;

/**
 * The settings screen: the list of SettingsFragment, and the pages it opens on top of it. The
 * fragments set the result 680 when a setting changed that the home must apply.
 */
public class SettingsActivity extends BaseActivity implements OnSettingsInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate and setContentView, or the views inflate with
        // the manifest's theme.
        setTheme(ThemeUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        applyLocalization();
        setContentView(R.layout.activity_settings);
        setActivityColors();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment()).commit();
        }
    }

    private void applyLocalization() {
        // Also when the device's language is chosen again, to undo an earlier choice.
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(SettingsLogic.getInstance().getLocalization());
        // Changes the resources' configuration in place, so later string lookups from these
        // resources use the chosen locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public void onReplaceFragment(Class<? extends Fragment> fragmentClass, String title, Bundle args) {
        Fragment fragment;
        try {
            // newInstance needs an accessible no-argument constructor. Any failure is rethrown as
            // IllegalArgumentException carrying the class name.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(fragmentClass.getName(), e);
        }
        fragment.setArguments(args);
        // The back stack entry is named after the class, and Back pops one sub-page at a time to
        // the list beneath.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(fragmentClass.getSimpleName())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        // With a null title, the toolbar keeps its current text.
        if (title != null && actionBar != null) actionBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as Back: it pops one sub-page, or closes the screen when none is stacked.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the leaving screen slides down while the one beneath does
        // not animate.
        overridePendingTransition(R.anim.no_animation, R.anim.activity_slide_down_animation);
    }
}
