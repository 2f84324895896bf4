/*
 * Builds contact backups as vCard files in a fresh folder under the app's files directory and
 * uploads them with their metadata through BackupRepository. On success it records the backup in
 * the Paper list and bumps the backup counter. startInitialBackup writes one file per account and
 * uploads gzipped; backThreadBackupContacts writes one file for given ids and uploads plain. Both
 * reset the shared running and stopped flags. The upload starts on the main thread, where its
 * LiveData result is observed, and stopBackup only sets a flag checked before the upload starts
 * and after the server answers.
 */
package com.milavio.logic;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.BackupMetaDataV2;
import com.milavio.generators.VcardGeneratorByAccounts;
import com.milavio.generators.VcardGeneratorByIds;
import com.milavio.interfaces.OnNetworkProgressListener;
import com.milavio.model.DataWrapper;
import com.milavio.model.remote.repositories.BackupRepository;
import com.milavio.model.responds.BackupResponse;
import com.milavio.services.SilentBackupCoroutineWorker;
import com.milavio.utils.DeviceUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.Logger;
import com.milavio.vcards.Account;
import com.milavio.vcards.Vcard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.paperdb.Paper;

/**
 * Backups of the contacts: vCard files (one per account for a full backup, one for chosen
 * contacts) uploaded to the backend with their metadata. Each uploaded backup is kept in the list
 * the Backups screen shows. The silent background backup runs through WorkManager while a session
 * with the opt-in lasts.
 */
public class BackupLogic {

    /** backThreadBackupContacts modes: the backup before a delete, before a merge. */
    public static final int MODE_DELETE = 1;
    /**
     * backThreadBackupContacts maps any mode other than these two to TYPE_FULL.
     */
    public static final int MODE_MERGE = 2;
    /** BackupMetaData.scheduleType: started by the user, by the background worker. */
    public static final int SCHEDULE_MANUAL = 0;
    public static final int SCHEDULE_SILENT = 1;
    /**
     * Preference key counting uploaded backups since the last resetCounters.
     */
    private static final String BACKUP_COUNTER = "backup_counter";
    /**
     * Paper key under which the backups are stored as a BackupMetaDataV2 array.
     */
    private static final String BACKUPS_KEY = "backups";
    private static final long SILENT_BACKUP_INTERVAL_HOURS = 24;

    /** Told of a backup's progress and end, on the main thread. */
    public interface BackupListener {
        /**
         * total is the value the repository gave setTotalSize, or 0 if it never called it.
         */
        void onBackupProgress(long sent, long total);

        /** backup is null when the backup failed or was stopped; error then tells why (null when stopped). */
        void onBackupDone(BackupMetaDataV2 backup, String error);
    }

    private static BackupLogic instance;

    /**
     * Listener calls and the upload start are posted here, so they run on the main thread whatever
     * thread started the backup.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, because the backup methods run off the main thread while these flags are read and
     * set from other threads.
     */
    private volatile boolean running;
    private volatile boolean stopped;

    public static synchronized BackupLogic getInstance() {
        if (instance == null) instance = new BackupLogic();
        return instance;
    }

    /**
     * Schedules the daily silent backup; with runNow a first one also runs as soon as there is a
     * network.
     */
    public void scheduleSilentBackupJob(Context context, boolean runNow) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager workManager = WorkManager.getInstance(context);
        PeriodicWorkRequest recurring = new PeriodicWorkRequest.Builder(SilentBackupCoroutineWorker.class,
                SILENT_BACKUP_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(constraints).addTag(SilentBackupCoroutineWorker.TAG_RECURRING_RUN).build();
        // With KEEP, an already scheduled periodic run keeps its schedule, so calling this again
        // does not restart the 24-hour period.
        workManager.enqueueUniquePeriodicWork(SilentBackupCoroutineWorker.TAG_RECURRING_RUN,
                ExistingPeriodicWorkPolicy.KEEP, recurring);
        if (runNow) {
            OneTimeWorkRequest single = new OneTimeWorkRequest.Builder(SilentBackupCoroutineWorker.class)
                    .setConstraints(constraints).addTag(SilentBackupCoroutineWorker.TAG_SINGLE_RUN).build();
            // With REPLACE, a pending single run is replaced, so repeated calls leave at most one
            // queued.
            workManager.enqueueUniqueWork(SilentBackupCoroutineWorker.TAG_SINGLE_RUN, ExistingWorkPolicy.REPLACE, single);
        }
    }

    public void cancelSilentBackupJob(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // Both tags are cancelled, so neither the daily run nor a pending first run remains.
        workManager.cancelAllWorkByTag(SilentBackupCoroutineWorker.TAG_RECURRING_RUN);
        workManager.cancelAllWorkByTag(SilentBackupCoroutineWorker.TAG_SINGLE_RUN);
    }

    /** Turns the automatic backup on (a first backup runs at once) or off. */
    public void setAutoBackupAlarm(Context context, boolean enable) {
        if (enable) {
            scheduleSilentBackupJob(context, true);
        } else {
            cancelSilentBackupJob(context);
        }
    }

    /** Forgets how many backups this session made. */
    public void resetCounters() {
        FilesUtils.saveToPreferences(BACKUP_COUNTER, 0);
    }

    /** The backups made on this device, newest first. */
    public ArrayList<BackupMetaDataV2> getBackups() {
        // Paper holds an array. Copying it into an ArrayList lets callers, such as upload, insert
        // into the result.
        BackupMetaDataV2[] backups = Paper.book().read(BACKUPS_KEY);
        return backups != null ? new ArrayList<>(Arrays.asList(backups)) : new ArrayList<>();
    }

    public boolean isBackupRunning() {
        return running;
    }

    /** Stops the running backup: what it has not sent yet is not sent, and it is not listed. */
    public void stopBackup() {
        // A vCard generation already under way still finishes. If the server has already answered,
        // the files are deleted but the backup is still not listed.
        stopped = true;
    }

    /** The silent backup: all contacts, one vCard file per account. */
    public void startInitialBackup(Context context) {
        // The silent run has no listener, so only the running flag reports its end.
        startInitialBackup(context, SCHEDULE_SILENT, null);
    }

    /** Backs up all contacts, one vCard file per account (run it off the main thread). */
    public void startInitialBackup(Context context, int scheduleType, BackupListener listener) {
        // The flags are set before generation, so isBackupRunning is already true while the vCards
        // are read.
        running = true;
        stopped = false;
        try {
            VcardGeneratorByAccounts generator = new VcardGeneratorByAccounts();
            HashMap<Account, ArrayList<Vcard>> vcardsByAccount = generator.start(context, !OptOutLogic.getInstance().readOptInPref());
            File dir = newBackupDir(context);
            BackupMetaData metaData = newMetaData(context, BackupMetaDataV2.TYPE_FULL, scheduleType);
            // Files are named account_1.vcf, account_2.vcf and so on, in the map's iteration
            // order, which a HashMap does not fix.
            int index = 0;
            for (Map.Entry<Account, ArrayList<Vcard>> entry : vcardsByAccount.entrySet()) {
                Account account = entry.getKey();
                StringBuilder text = new StringBuilder();
                for (Vcard vcard : entry.getValue()) text.append(generator.createVcardString(vcard));
                // The count stored is the number of vCards for this account, not something read
                // back from the file.
                BackupMetaData.VcardFile file = writeVcardFile(dir, "account_" + (++index) + ".vcf", text, entry.getValue().size());
                file.account.accountType = account.packageName;
                file.account.email = account.email;
                file.account.name = account.name;
                file.account.uniqueId = account.key;
                metaData.vcards.add(file);
            }
            upload(context, metaData, dir, true, listener);
        } catch (IOException e) {
            Logger.e("BackupLogic", e);
            finish(null, e.getMessage(), listener);
        }
    }

    /**
     * Backs up the given contacts in one vCard file (before they are deleted or merged). The
     * vCards are read before this returns; the upload goes on in the background.
     */
    public void backThreadBackupContacts(Context context, int mode, ArrayList<Long> contactIds) {
        running = true;
        stopped = false;
        try {
            VcardGeneratorByIds generator = new VcardGeneratorByIds();
            ArrayList<Vcard> vcards = generator.start(context, new HashSet<>(contactIds));
            StringBuilder text = new StringBuilder();
            for (Vcard vcard : vcards) text.append(generator.createVcardString(context, vcard));
            File dir = newBackupDir(context);
            // For example, MODE_MERGE gives TYPE_MERGE, while a mode of 0 gives TYPE_FULL.
            int type = mode == MODE_DELETE ? BackupMetaDataV2.TYPE_DELETE
                    : mode == MODE_MERGE ? BackupMetaDataV2.TYPE_MERGE : BackupMetaDataV2.TYPE_FULL;
            BackupMetaData metaData = newMetaData(context, type, SCHEDULE_MANUAL);
            BackupMetaData.VcardFile file = writeVcardFile(dir, "contacts.vcf", text, vcards.size());
            // The single file mixes contacts of any account, so its account info is left empty.
            file.account.accountType = "";
            file.account.email = "";
            file.account.name = "";
            file.account.uniqueId = "";
            metaData.vcards.add(file);
            // With no listener, finishing only clears the running flag.
            upload(context, metaData, dir, false, null);
        } catch (IOException e) {
            Logger.e("BackupLogic", e);
            finish(null, e.getMessage(), null);
        }
    }

    private static File newBackupDir(Context context) throws IOException {
        // A millisecond time plus the first 8 characters of a random UUID, so two backups started
        // in the same millisecond still get separate folders.
        File dir = new File(context.getFilesDir(), "backups/" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8));
        if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
        return dir;
    }

    private static BackupMetaData newMetaData(Context context, int type, int scheduleType) {
        BackupMetaData metaData = new BackupMetaData();
        metaData.backupType = type;
        metaData.scheduleType = scheduleType;
        metaData.device.deviceType = "Android";
        metaData.device.name = DeviceUtils.getDeviceManufacturer() + " " + DeviceUtils.getDeviceModel();
        metaData.device.os = "Android " + Build.VERSION.RELEASE;
        metaData.device.uniqueId = DeviceUtils.getDeviceUniqueID(context);
        return metaData;
    }

    /**
     * Writes the text as UTF-8 and records the count the caller gave.
     */
    private static BackupMetaData.VcardFile writeVcardFile(File dir, String name, CharSequence text, int count) throws IOException {
        File file = new File(dir, name);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.append(text);
        }
        BackupMetaData.VcardFile vcardFile = new BackupMetaData.VcardFile();
        vcardFile.fileName = name;
        vcardFile.path = file.getAbsolutePath();
        vcardFile.count = count;
        return vcardFile;
    }

    /**
     * Uploads the files (gzipped for a full backup); when the server has them the backup is listed
     * and its files deleted. Without a session, or when it fails, the files stay on the device.
     */
    private void upload(Context context, BackupMetaData metaData, File dir, boolean gzip, BackupListener listener) {
        String token = UserManager.getInstance().getToken();
        // A stop before this point finishes with a null error, and a missing token finishes with
        // "No session". The files stay in the folder either way.
        if (token == null || stopped) {
            finish(null, stopped ? null : "No session", listener);
            return;
        }
        // size is the sum of the file lengths on disk before upload; for example, files of 1200
        // and 800 bytes give 2000. With gzip, the bytes actually sent differ from this.
        long byteSize = 0;
        int count = 0;
        ArrayList<BackupMetaData.AccountInfo> accounts = new ArrayList<>();
        for (BackupMetaData.VcardFile file : metaData.vcards) {
            byteSize += new File(file.path).length();
            // total adds up the per-file vCard counts.
            count += file.count;
            accounts.add(file.account);
        }
        final long size = byteSize;
        final int total = count;
        OnNetworkProgressListener progress = new OnNetworkProgressListener() {
            // These fields live in this listener instance, so each upload counts from zero.
            private long totalSize;
            private long sent;

            @Override
            public void setTotalSize(long totalSize) {
                this.totalSize = totalSize;
            }

            @Override
            public void onNetworkProgress(int length, boolean done) {
                // Reports a running sum and does not use done. For example, chunks of 4096, 4096
                // and 1808 bytes report 4096, 8192 and 10000.
                sent += length;
                // Copied into a final local, so each posted call reports the sum at this chunk
                // rather than a later one.
                final long now = sent;
                if (listener != null) mainHandler.post(() -> listener.onBackupProgress(now, totalSize));
            }
        };
        String boundary = UUID.randomUUID().toString();
        // The repository call and observeForever run on the main thread, which LiveData requires
        // for observeForever.
        mainHandler.post(() -> {
            if (stopped) {
                finish(null, null, listener);
                return;
            }
            BackupRepository repository = new BackupRepository();
            LiveData<DataWrapper<BackupResponse>> result = gzip
                    ? repository.uploadGzipBackup(context, token, boundary, metaData, progress)
                    : repository.uploadBackup(context, token, boundary, metaData, progress);
            result.observeForever(new Observer<DataWrapper<BackupResponse>>() {
                @Override
                public void onChanged(DataWrapper<BackupResponse> wrapper) {
                    // The observer removes itself on the first value, so only one answer is
                    // handled and it is not left registered.
                    result.removeObserver(this);
                    // On failure the folder is kept and the error message is reported.
                    if (wrapper.getThrowable() != null) {
                        finish(null, wrapper.getThrowable().getMessage(), listener);
                        return;
                    }
                    // The files are deleted before the stop check, so a backup stopped after the
                    // server stored it still loses its local copy.
                    deleteRecursive(dir);
                    if (stopped) {
                        finish(null, null, listener);
                        return;
                    }
                    // The backup time is taken when the answer arrives, and the transaction id
                    // comes from the response.
                    BackupMetaDataV2 backup = new BackupMetaDataV2(metaData.backupType, System.currentTimeMillis(),
                            size, total, wrapper.getData().getTransactionId(), accounts);
                    ArrayList<BackupMetaDataV2> backups = getBackups();
                    // Inserting at index 0 keeps the stored list newest first.
                    backups.add(0, backup);
                    Paper.book().write(BACKUPS_KEY, backups.toArray(new BackupMetaDataV2[0]));
                    FilesUtils.saveToPreferences(BACKUP_COUNTER, FilesUtils.getIntFromPreferences(BACKUP_COUNTER, 0) + 1);
                    finish(backup, null, listener);
                }
            });
        });
    }

    private void finish(BackupMetaDataV2 backup, String error, BackupListener listener) {
        // running is cleared at once, while the listener hears of the end later through the main
        // handler.
        running = false;
        if (listener != null) mainHandler.post(() -> listener.onBackupDone(backup, error));
    }

    /**
     * Children are deleted before their folder, since File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }
}
