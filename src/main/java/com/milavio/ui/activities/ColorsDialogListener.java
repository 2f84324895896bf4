package com.milavio.ui.activities;

import android.app.AlertDialog;

import com.milavio.logic.SettingsLogic;
import com.milavio.utils.FilesUtils;

/**
 * A chosen theme colour is stored and the home is drawn again in it, with the colours dialog
 * reopened once so the user sees the change.
 */
class ColorsDialogListener implements SettingsLogic.OnColorDialogChangeListener {

    private final ContactsAppActivity activity;

    ColorsDialogListener(ContactsAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onColorDialogAcceptClick(AlertDialog dialog, int color, String key) {
        dialog.dismiss();
        SettingsLogic.getInstance().setThemeColor(key);
        FilesUtils.saveToPreferences("reopen_theme_dialog", true);
        activity.recreate();
    }
}
