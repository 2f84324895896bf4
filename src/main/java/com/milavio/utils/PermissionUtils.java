package com.milavio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    private static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean hasContactsPermissions(Context context) {
        return isGranted(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** True when there is at least one result and every one is granted. */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean hasPhonePermissions(Context context) {
        return isGranted(context, Manifest.permission.CALL_PHONE);
    }

    /**
     * The permission a backup needs before a merge or a delete. From Android 10 the backups go to
     * the app's own storage, which needs none.
     */
    public static String[] getBackupMergePermission(Context context) {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean hasStoragePermissions(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || isGranted(context, getBackupMergePermission(context));
    }

    /** True when the user should be told why before any of the permissions is asked for. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
        }
        return false;
    }
}
