package com.milavio.utils;

import com.milavio.logic.PackageLogic;

/**
 * The backend URLs called without Retrofit (the Retrofit routes are in RemoteUserApi and
 * RemoteBackupApi), on the selected environment's base URL.
 */
public class UrlUtils {

    private static String url(String path) {
        return PackageLogic.getInstance().getBaseUrl() + path;
    }

    /** The gzip form of the backup upload. */
    public static String getUploadBackupsUrl() {
        return url("api/v1/backups/gzip");
    }

    public static String getEmailSignInUrl() {
        return url("api/v1/users/email/sign-in");
    }

    public static String getEmailSignUpUrl() {
        return url("api/v1/users/email/sign-up");
    }

    public static String getForgotPasswordUrl() {
        return url("api/v1/users/email/password-reset");
    }

    /** The caller-ID lookup: POST {"numbers":[...]} → {"callers":[{"number","name","exists_in_server"}]}. */
    public static String getCallerIdUrl() {
        return url("api/v1/callers/lookup");
    }
}
