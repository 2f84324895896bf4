package com.milavio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import com.milavio.application.SimplerApplication;
import com.milavio.data.SimplerUser;

/**
 * The app's preferences and files. The preference setters take boxed values, so Kotlin callers may
 * pass nullable ones; a null value removes the key.
 */
public class FilesUtils {

    private static final String PREFERENCES_NAME = "simpler_preferences";
    private static final String SEARCHED_CONTACTS_FILE = "searched_contacts";

    private static SharedPreferences getPreferences() {
        return SimplerApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveToPreferences(String key, Boolean value) {
        if (value == null) getPreferences().edit().remove(key).apply();
        else getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void saveToPreferences(String key, Integer value) {
        if (value == null) getPreferences().edit().remove(key).apply();
        else getPreferences().edit().putInt(key, value).apply();
    }

    public static void saveToPreferences(String key, Long value) {
        if (value == null) getPreferences().edit().remove(key).apply();
        else getPreferences().edit().putLong(key, value).apply();
    }

    public static void saveToPreferences(String key, String value) {
        if (value == null) getPreferences().edit().remove(key).apply();
        else getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBooleanFromPreferences(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static int getIntFromPreferences(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static long getLongFromPreferences(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static String getStringFromPreferences(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    /** The recent searches saved by saveSearchedContactsToFile, or null when none are saved. */
    public static Object loadSearchedContactsFromFile() {
        File file = new File(SimplerApplication.getContext().getFilesDir(), SEARCHED_CONTACTS_FILE);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.e("FilesUtils", e);
            return null;
        }
    }

    private static final String SIMPLER_USER_FILE = "simpler_user";

    /** The user as the older versions kept it, in a file of its own; null when there is none. */
    public static SimplerUser loadSimplerUserFromFile() {
        File file = new File(SimplerApplication.getContext().getFilesDir(), SIMPLER_USER_FILE);
        if (!file.isFile()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object user = in.readObject();
            return user instanceof SimplerUser ? (SimplerUser) user : null;
        } catch (Exception e) {
            Logger.e("FilesUtils", e);
            return null;
        }
    }

    public static void saveSearchedContactsToFile(Serializable searchedContacts) {
        File file = new File(SimplerApplication.getContext().getFilesDir(), SEARCHED_CONTACTS_FILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(searchedContacts);
        } catch (Exception e) {
            Logger.e("FilesUtils", e);
        }
    }

    /** Writes the legacy user file, or deletes it for null. */
    public static void saveSimplerUser(SimplerUser user) {
        File file = new File(SimplerApplication.getContext().getFilesDir(), SIMPLER_USER_FILE);
        if (user == null) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(user);
        } catch (Exception e) {
            Logger.e("FilesUtils", e);
        }
    }

    // The photos tool's downloads
    /** The folder the Facebook photos are downloaded to before they are written into the contacts. */
    public static String getTempFacebookFullSizeImagesPath() {
        return new File(SimplerApplication.getContext().getCacheDir(), "facebook_full_size_images").getAbsolutePath();
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    // Duplicates: the ignored pairs (a file) and the last count of duplicates found (the drawer counter).
    private static final String MERGE_IGNORE_MAP_FILE = "merge_ignore_map";
    private static final String LAST_MERGE_VALUE = "last_merge_value";

    /** Saves the map of ignored duplicate pairs, or deletes the file for null. */
    public static void saveMergeIgnoreMapToFile(java.util.HashMap map) {
        File file = new File(SimplerApplication.getContext().getFilesDir(), MERGE_IGNORE_MAP_FILE);
        if (map == null) {
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(map);
        } catch (Exception e) {
            Logger.e("FilesUtils", e);
        }
    }

    /** The map saved by saveMergeIgnoreMapToFile, or null when none is saved. */
    public static Object loadMergeIgnoreMapFromFile() {
        File file = new File(SimplerApplication.getContext().getFilesDir(), MERGE_IGNORE_MAP_FILE);
        if (!file.isFile()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.e("FilesUtils", e);
            return null;
        }
    }

    public static void saveLastMergeValue(int duplicates) {
        saveToPreferences(LAST_MERGE_VALUE, duplicates);
    }

    /** The count saved by saveLastMergeValue; -1 before any search. */
    public static int getLastMergeValue() {
        return getIntFromPreferences(LAST_MERGE_VALUE, -1);
    }
}
