package com.milavio.model.remote;

import com.milavio.model.responds.BackupResponse;

import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The backup routes of the backend. The gzip form of the upload is posted to
 * {@link com.milavio.utils.UrlUtils#getUploadBackupsUrl()}.
 */
public interface RemoteBackupApi {

    @Multipart
    @POST("api/v1/backups")
    Call<BackupResponse> uploadBackup(@Header("Authorization") String bearer,
                                      @Header("ClientAppKey") String clientAppKey,
                                      @Header("RequestToken") String requestToken,
                                      @Part List<MultipartBody.Part> parts);
}
