package com.milavio.data.backup;

import java.util.ArrayList;

/**
 * What is sent with a backup upload: the app and device, and one entry per vCard file with the
 * account it holds. BackupRepository writes it as the upload's metadata JSON.
 */
public class BackupMetaData {

    public int app_id;
    public String app_version;
    public String os_version;
    /** BackupMetaDataV2.TYPE_FULL, TYPE_DELETE or TYPE_MERGE. */
    public int backupType;
    /** BackupLogic.SCHEDULE_MANUAL or SCHEDULE_SILENT. */
    public int scheduleType;
    public Device device = new Device();
    public ArrayList<VcardFile> vcards = new ArrayList<>();

    public static class Device {
        public String deviceType;
        public String name;
        public String os;
        public String uniqueId;
    }

    /** A vCard file to upload: its name in the upload, where it is, and whose contacts it holds. */
    public static class VcardFile {
        public String fileName;
        public String path;
        public int count;
        public AccountInfo account = new AccountInfo();
    }

    public static class AccountInfo {
        public String accountType;
        public String email;
        public String name;
        public String uniqueId;
    }
}
