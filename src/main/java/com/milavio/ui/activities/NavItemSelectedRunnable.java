package com.milavio.ui.activities;

/**
 * Opens the drawer row's section: 0 Home, 1 Groups, 2 Duplicates, 3 Backups, 4 Filters, 5 Style,
 * 6 Settings.
 */
class NavItemSelectedRunnable implements Runnable {

    private final ContactsAppActivity activity;
    private final int position;

    NavItemSelectedRunnable(ContactsAppActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        switch (position) {
            case 0:
                activity.showHome();
                break;
            case 1:
                activity.showGroupsFragment();
                break;
            case 2:
                activity.showMergeFragment();
                break;
            case 3:
                activity.showBackupFragment();
                break;
            case 4:
                activity.showFiltersFragment();
                break;
            case 5:
                activity.showThemeDialog();
                break;
            case 6:
                activity.openSettingsActivity();
                break;
        }
    }
}
