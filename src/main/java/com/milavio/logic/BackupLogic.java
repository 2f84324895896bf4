package com.milavio.logic;

import android.content.Context;

import com.milavio.utils.FilesUtils;

/**
 * Backups of the contacts. The silent background backup is scheduled with a session and cancelled
 * when it ends; the schedule is kept in the preferences for the backup worker.
 */
public class BackupLogic {

    public static final String SILENT_BACKUP_SCHEDULED = "silent_backup_scheduled";
    /** Set when the first silent backup should run at once (the server holds no data yet). */
    public static final String SILENT_BACKUP_RUN_NOW = "silent_backup_run_now";
    private static final String BACKUP_COUNTER = "backup_counter";

    private static BackupLogic instance;

    public static synchronized BackupLogic getInstance() {
        if (instance == null) instance = new BackupLogic();
        return instance;
    }

    public void scheduleSilentBackupJob(Context context, boolean runNow) {
        FilesUtils.saveToPreferences(SILENT_BACKUP_SCHEDULED, true);
        FilesUtils.saveToPreferences(SILENT_BACKUP_RUN_NOW, runNow);
    }

    public void cancelSilentBackupJob(Context context) {
        FilesUtils.saveToPreferences(SILENT_BACKUP_SCHEDULED, false);
        FilesUtils.saveToPreferences(SILENT_BACKUP_RUN_NOW, false);
    }

    /** Forgets how many backups this session made. */
    public void resetCounters() {
        FilesUtils.saveToPreferences(BACKUP_COUNTER, 0);
    }

    // The auto backup (bought with the subscription): kept in the preferences, run by the silent backup job.
    public static final String AUTO_BACKUP_ALARM = "auto_backup_alarm";

    public void setAutoBackupAlarm(Context context, boolean on) {
        FilesUtils.saveToPreferences(AUTO_BACKUP_ALARM, on);
        if (on) scheduleSilentBackupJob(context, false);
    }

    // Backups before a change (mode 2: before a merge): the contacts with all their details, kept in
    // a file of the app until the backup issue's full backups take over.
    public static final String LAST_LOCAL_BACKUP_FILE = "last_local_backup_file";

    public void backThreadBackupContacts(Context context, int mode, java.util.ArrayList<Long> contactIds) {
        java.util.ArrayList<com.milavio.data.contact.Contact> contacts = new java.util.ArrayList<>();
        for (Long id : contactIds) {
            com.milavio.data.contact.Contact contact = new com.milavio.data.contact.Contact();
            contact.setId(id);
            ContactsLogic.getInstance().addAllDetailsToContact(context, contact);
            contacts.add(contact);
        }
        java.io.File dir = new java.io.File(context.getFilesDir(), "backups");
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, "backup_" + mode + "_" + System.currentTimeMillis() + ".bin");
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file))) {
            out.writeObject(contacts);
            FilesUtils.saveToPreferences(LAST_LOCAL_BACKUP_FILE, file.getAbsolutePath());
        } catch (java.io.IOException e) {
            com.milavio.utils.Logger.e("BackupLogic", e);
        }
    }
}
