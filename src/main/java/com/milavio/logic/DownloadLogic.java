/*
 * Fetches an image over HTTP with OkHttp and streams it into the file named by the user's avatar
 * path, answering with a boolean. The download blocks the calling thread until the whole body is
 * copied, and a lazily built singleton hands out the one instance.
 */
package com.milavio.logic;

import com.milavio.data.SimplerUser;
import com.milavio.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads (off the main thread) what the app keeps on the device.
 */
public class DownloadLogic {

    private static DownloadLogic instance;

    public static synchronized DownloadLogic getInstance() {
        if (instance == null) instance = new DownloadLogic();
        return instance;
    }

    /** Saves the picture at the URL as the user's avatar; true when it was saved. */
    public boolean downloadUserProfileImage(SimplerUser user, String url) {
        // Nothing is fetched when there is no avatar path to write to or no URL to read.
        if (user.getAvatarPath() == null || url == null) return false;
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx answer or a missing body returns false before the target file is opened,
            // so the file on disk is left as it was.
            if (!response.isSuccessful() || response.body() == null) return false;
            File target = new File(user.getAvatarPath());
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Logger.e("DownloadLogic", e);
            return false;
        }
    }
}
