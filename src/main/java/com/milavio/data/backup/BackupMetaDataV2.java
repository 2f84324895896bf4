/*
 * Describes one backup made on this device so it can be listed: its kind, date, byte size, contact
 * count, transaction id and accounts, plus a checked flag used for selection. getTypeString turns
 * the kind into a localized label through the application's static context, so the application
 * must be created before it is called.
 */
package com.milavio.data.backup;

import com.milavio.application.SimplerApplication;
import com.milavio.contacts.R;

import java.util.ArrayList;

/** A backup made on this device, as the Backups screen lists it. */
public class BackupMetaDataV2 {

    /**
     * Backup kinds; getTypeString labels any value other than TYPE_DELETE or TYPE_MERGE as a full
     * backup.
     */
    public static final int TYPE_FULL = 720;
    public static final int TYPE_DELETE = 721;
    public static final int TYPE_MERGE = 722;

    private int type;
    private long date;
    private long byteSize;
    private int count;
    private String transactionId;
    private ArrayList<BackupMetaData.AccountInfo> backupInfoList;
    /**
     * transient, so Java serialization leaves this selection mark out and it reads back as false.
     */
    private transient boolean checked;

    public BackupMetaDataV2(int type, long date, long byteSize, int count, String transactionId,
                            ArrayList<BackupMetaData.AccountInfo> backupInfoList) {
        this.type = type;
        this.date = date;
        this.byteSize = byteSize;
        this.count = count;
        this.transactionId = transactionId;
        this.backupInfoList = backupInfoList;
    }

    /**
     * Uses SimplerApplication.getContext, which is null until the application's onCreate has run.
     */
    public String getTypeString() {
        int res = type == TYPE_DELETE ? R.string.Backup_before_delete
                : type == TYPE_MERGE ? R.string.Backup_before_merge : R.string.Full_backup;
        return SimplerApplication.getContext().getString(res);
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public long getByteSize() {
        return byteSize;
    }

    public int getCount() {
        return count;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /** The accounts the backup holds. */
    public ArrayList<BackupMetaData.AccountInfo> getBackupInfoList() {
        return backupInfoList;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
