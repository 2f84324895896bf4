package com.milavio.ui.activities;

import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.milavio.logic.SettingsLogic;
import com.milavio.utils.UiUtils;

public class BaseActivity extends AppCompatActivity {

    /** Colours the action bar and the status bar with the chosen theme colour. */
    public void setActivityColors() {
        int primaryColor = SettingsLogic.getPrimaryColor();
        setActivityColors(primaryColor, UiUtils.getPrimaryDarkColor(primaryColor));
    }

    /** Colours the action bar and the status bar with the given colours. */
    public void setActivityColors(int actionBarColor, int statusBarColor) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
        getWindow().setStatusBarColor(statusBarColor);
    }
}
