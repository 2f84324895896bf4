/*
 * Works out which of four app builds is running by matching the package name's prefix against four
 * known packages. That type drives the app name, the about icon, the sibling apps to promote and
 * whether the duplicates background task runs. The class also keeps the first-run flag, the chosen
 * server Environment and per-environment base URL overrides in preferences through FilesUtils.
 */
package com.milavio.logic;

import android.content.Context;

import com.milavio.R;
import com.milavio.application.SimplerApplication;
import com.milavio.features.environment_selector.Environment;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells which of the four apps this build is, from its package name, and which server environment
 * it talks to.
 */
public class PackageLogic {

    /**
     * Type codes 1 to 4; getAppType returns 0 for an unrecognized package, and getApplicationId
     * sends the same code.
     */
    public static final int APP_TYPE_CONTACTS = 1;
    public static final int APP_TYPE_BACKUP = 2;
    public static final int APP_TYPE_MERGE = 3;
    public static final int APP_TYPE_DIALER = 4;

    private static final String CONTACTS_PACKAGE = "com.milavio.contacts";
    private static final String BACKUP_PACKAGE = "com.milavio.backup";
    private static final String MERGE_PACKAGE = "com.milavio.merge";
    private static final String DIALER_PACKAGE = "com.milavio.dialer";

    private static final String FIRST_RUN_DONE = "first_run_done";
    private static final String ENVIRONMENT = "environment";

    private static PackageLogic instance;

    public static synchronized PackageLogic getInstance() {
        if (instance == null) instance = new PackageLogic();
        return instance;
    }

    /** The id of this app that the backend knows it by. */
    public static int getApplicationId() {
        return getInstance().getAppType();
    }

    private String getPackageName() {
        return SimplerApplication.getContext().getPackageName();
    }

    public int getAppType() {
        return getAppType(getPackageName());
    }

    private int getAppType(String packageName) {
        // A prefix match lets suffixed packages, such as "com.milavio.backup.debug", count as that
        // app. The checks run in this order.
        if (packageName.startsWith(CONTACTS_PACKAGE)) return APP_TYPE_CONTACTS;
        if (packageName.startsWith(BACKUP_PACKAGE)) return APP_TYPE_BACKUP;
        if (packageName.startsWith(MERGE_PACKAGE)) return APP_TYPE_MERGE;
        if (packageName.startsWith(DIALER_PACKAGE)) return APP_TYPE_DIALER;
        // Any other package gives 0, which getAppName and getAppAboutIconResId treat as the
        // contacts app through their default branches.
        return 0;
    }

    public boolean isContactsApp() {
        return getAppType() == APP_TYPE_CONTACTS;
    }

    public boolean isContactsApp(String packageName) {
        return getAppType(packageName) == APP_TYPE_CONTACTS;
    }

    public boolean isBackupApp() {
        return getAppType() == APP_TYPE_BACKUP;
    }

    public boolean isBackupApp(String packageName) {
        return getAppType(packageName) == APP_TYPE_BACKUP;
    }

    public boolean isMergeApp() {
        return getAppType() == APP_TYPE_MERGE;
    }

    public boolean isMergeApp(String packageName) {
        return getAppType(packageName) == APP_TYPE_MERGE;
    }

    public boolean isDialerApp() {
        return getAppType() == APP_TYPE_DIALER;
    }

    public boolean isDialerApp(String packageName) {
        return getAppType(packageName) == APP_TYPE_DIALER;
    }

    public String getAppName(Context context) {
        switch (getAppType()) {
            case APP_TYPE_BACKUP:
                return context.getString(R.string.Easy_backup);
            case APP_TYPE_MERGE:
                return context.getString(R.string.Merge_duplicates);
            case APP_TYPE_DIALER:
                return context.getString(R.string.Simpler_dialer);
            default:
                // The default covers both the contacts app and an unrecognized type 0.
                return context.getString(R.string.Simpler_contacts);
        }
    }

    public int getAppAboutIconResId() {
        switch (getAppType()) {
            case APP_TYPE_BACKUP:
                return R.drawable.ic_launcher_backup;
            case APP_TYPE_MERGE:
                return R.drawable.about_logo_merge;
            // The dialer has no case of its own here, so it gets the contacts icon.
            default:
                return R.drawable.ic_launcher_contacts;
        }
    }

    /** The other apps of the family, to promote. */
    public ArrayList<String> getMoreAppsList() {
        ArrayList<String> result = new ArrayList<>();
        // Promotion follows this fixed order and drops the running app's own type, so the backup
        // app lists contacts, dialer and merge. With type 0, all four are listed.
        for (String appPackage : new String[]{CONTACTS_PACKAGE, DIALER_PACKAGE, BACKUP_PACKAGE, MERGE_PACKAGE}) {
            if (getAppType(appPackage) != getAppType()) result.add(appPackage);
        }
        return result;
    }

    /** Whether this app looks for duplicates by itself: the apps with the duplicates tool, given the contacts. */
    public boolean shouldRunFindDuplicatesBackgroundTask(Context context) {
        return (isContactsApp() || isMergeApp()) && PermissionUtils.hasContactsPermissions(context);
    }

    /** True until the welcome flow has been completed once. */
    public boolean isFirstRun() {
        // When the flag has never been saved it reads as false, so a fresh install is a first run.
        return !FilesUtils.getBooleanFromPreferences(FIRST_RUN_DONE, false);
    }

    public void setFirstRunDone() {
        FilesUtils.saveToPreferences(FIRST_RUN_DONE, true);
    }

    public void setEnvironment(Environment environment) {
        FilesUtils.saveToPreferences(ENVIRONMENT, environment.name());
    }

    public Environment getEnvironment() {
        // The stored name is turned back into the enum constant, and PRODUCTION is used when
        // nothing has been saved.
        return Environment.valueOf(FilesUtils.getStringFromPreferences(ENVIRONMENT, Environment.PRODUCTION.name()));
    }

    /** The base URL of the selected environment: its setting in the preferences, else its resource. */
    public String getBaseUrl() {
        Environment environment = getEnvironment();
        String defaultUrl = SimplerApplication.getContext().getString(environment.getBaseUrlResId());
        // Each environment has its own override key, such as "base_url_PRODUCTION". Without an
        // override, the environment's string resource is returned.
        return FilesUtils.getStringFromPreferences("base_url_" + environment.name(), defaultUrl);
    }
}
