/*
 * Uploads a backup of vCard files plus a JSON metadata part to the server as one multipart form,
 * in two ways. uploadBackup streams each file through PRRequestBody via the Retrofit
 * RemoteBackupApi, while uploadGzipBackup writes the whole form into memory, gzips it and posts
 * the bytes with OkHttp, sending the boundary as a header. Both first fill the app version, OS
 * version and app id on the passed BackupMetaData, and both build the metadata with
 * buildMetadataJson. Each returns a LiveData that receives one DataWrapper, holding a
 * BackupResponse with the transaction id, a throwable, or on HTTP errors both.
 */
package com.milavio.model.remote.repositories

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.orhanobut.logger.Logger
import com.milavio.data.backup.BackupMetaData
import com.milavio.interfaces.OnNetworkProgressListener
import com.milavio.logic.OptOutLogic
import com.milavio.logic.PackageLogic
import com.milavio.logic.UserManager
import com.milavio.model.DataWrapper
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteBackupApi
import com.milavio.model.remote.helpers.PRByteArrRequestBody
import com.milavio.model.remote.helpers.PRRequestBody
import com.milavio.model.responds.BackupResponse
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.AppUtils
import com.milavio.utils.DeviceUtils
import com.milavio.utils.FCMUtils
import com.milavio.utils.OkHttpUtils
import com.milavio.utils.RetrofitUtils
import com.milavio.utils.UrlUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.GZIPOutputStream

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BackupRepository {

    private val tag = "BackupRepository"

    /**
     * Writes every part under the given boundary into one form-data body, reads it back as a UTF-8
     * string and gzips those bytes in memory; uploadGzipBackup sends the same boundary in a
     * request header.
     */
    private fun buildGzippedMultipart(boundary: String, parts: List<MultipartBody.Part>): ByteArray? {
        val bodyBuilder = MultipartBody.Builder(boundary)
        bodyBuilder.setType(MultipartBody.FORM)
        parts.forEach { bodyBuilder.addPart(it) }
        val requestBody = bodyBuilder.build()
        val contentData = bodyToString(requestBody)
        val dataOutputStream = ByteArrayOutputStream()
        val gzipOutputStream = GZIPOutputStream(dataOutputStream)
        gzipOutputStream.write(contentData.toByteArray())
        gzipOutputStream.flush()
        // close writes the gzip trailer, so the bytes must be taken only after it; reading the
        // stream earlier would give truncated gzip data.
        gzipOutputStream.close()
        return dataOutputStream.toByteArray()
    }

    /**
     * The "filename" of each vCard entry is the same fileName used in that vCard's part name and
     * filename by both upload methods.
     */
    private fun buildMetadataJson(backup: BackupMetaData):String {
        val rootJsonObj = JSONObject()
        rootJsonObj.put("app_id", backup.app_id)
        rootJsonObj.put("app_version",backup.app_version)
        rootJsonObj.put("backup_type",backup.backupType)
        rootJsonObj.put("os_version",backup.os_version)
        rootJsonObj.put("schedule_type",backup.scheduleType)
        rootJsonObj.put("device", JSONObject().apply {
            this.put("device_type", backup.device.deviceType)
            this.put("name",backup.device.name)
            this.put("os",backup.device.os)
            this.put("unique_id",backup.device.uniqueId)
        })
        val vcardsArray = JSONArray()
        backup.vcards.forEach {
            vcardsArray.put(JSONObject().apply {
                this.put("filename", it.fileName)
                this.put("account", JSONObject().apply {
                    this.put("account_type", it.account.accountType)
                    this.put("email", it.account.email)
                    this.put("name", it.account.name)
                    this.put("unique_id", it.account.uniqueId)
                })
            })
        }
        rootJsonObj.put("vcards", vcardsArray)
        // lsm_opt_in is read from the stored preference each time the JSON is built, while
        // lusha_opt_in is always true.
        rootJsonObj.put("lsm_opt_in", OptOutLogic.getInstance().readOptInPref())
        rootJsonObj.put("lusha_opt_in", true)
        return rootJsonObj.toString()
    }

    /**
     * Writing the body to an okio Buffer reads every part's content, including whole files,
     * synchronously on the calling thread.
     */
    private fun bodyToString(requestBody: RequestBody): String {
        val buffer = Buffer()
        requestBody.writeTo(buffer)
        return buffer.readUtf8()
    }

    /**
     * The LiveData gets one value, either from the catch (posted, so any thread may call this) or
     * from the Retrofit callback on the main thread.
     */
    fun uploadBackup(context: Context, token:String, boundary: String,
                     backup: BackupMetaData,
                     listener: OnNetworkProgressListener?): LiveData<DataWrapper<BackupResponse>> {
        val data = MutableLiveData<DataWrapper<BackupResponse>>()
        val dataWrapper = DataWrapper<BackupResponse>()
        // Generated before the try, so an exception here is not caught below and reaches the
        // caller instead of the LiveData.
        val fakeToken: String = FCMUtils.fakedTokenGenerator(10)
        val parts = ArrayList<MultipartBody.Part>()
        // Sum of the vCard file lengths, used as the progress total; e.g. files of 1000 and 2500
        // bytes give 3500. Metadata and multipart framing are not counted.
        var size = 0L
        try {
            backup.vcards.forEach {
                val file = File(it.path)
                // A missing file counts as 0 here; it is only opened when Retrofit writes the
                // PRRequestBody during the call.
                size += file.length()
                val reqFile = PRRequestBody(file,"text/vcard",listener)
                val part = MultipartBody.Part
                    .create(Headers.headersOf("Content-Disposition", "form-data; name=\"vcard_${it.fileName}\"; filename=\"${it.fileName}\""), reqFile)
                parts.add(part)
            }
            // These fields are written onto the caller's BackupMetaData before serializing, so the
            // caller's object keeps the updated values.
            backup.app_version = AppUtils.getVersionName(context)
            backup.os_version = DeviceUtils.getOsVersion()
            backup.app_id = PackageLogic.getApplicationId()

            val json = buildMetadataJson(backup)
            Logger.json(json)
            val metaBody = json.toRequestBody("application/json".toMediaTypeOrNull())
            // Added after every vCard part, so metadata is always the last part of the form.
            val metaPart = MultipartBody.Part
                .create(Headers.headersOf("Content-Disposition", "form-data; name=\"metadata\"; filename=\"metadat.json\""), metaBody)
            parts.add(metaPart)

            Logger.e("Parts size: $size")
            // Set before the call is enqueued, so the listener has its total before PRRequestBody
            // reports the first chunk.
            listener?.setTotalSize(size)
            val bearer = "bearer $token"

                        val call = ApiController.createService(RemoteBackupApi::class.java).
                        uploadBackup(
                            bearer,
                             "ANDROID_TESTS",
                             fakeToken,
                             parts
                        )

            call.enqueue(object : Callback<BackupResponse> {
                override fun onResponse(call: Call<BackupResponse>, response: Response<BackupResponse>) {
                    if (response.isSuccessful) {
                        dataWrapper.data = response.body()
                        // The transaction-id header is copied onto the parsed body; if the header
                        // is absent the field becomes null.
                        dataWrapper.data!!.transactionId = response.headers()["transaction-id"]
                    } else {
                        dataWrapper.throwable = Exception(RetrofitUtils.handleErrorResponse(response))
                        // On an HTTP error the wrapper carries both the error and a BackupResponse
                        // holding only the transaction id, so callers can still read it.
                        dataWrapper.data = BackupResponse(null, null, response.headers()["transaction-id"])
                    }
                    data.value = dataWrapper
                }

                // I/O errors while writing a file part during the call arrive here as well as
                // network failures.
                override fun onFailure(call: Call<BackupResponse>, t: Throwable) {
                    dataWrapper.throwable = t
                    data.value = dataWrapper
                }
            })

        }catch (t: Throwable) {
            // Reached only for failures while building parts, JSON or the service, before any
            // request is sent.
            dataWrapper.throwable = t
            data.postValue(dataWrapper)
        }
        return data
    }

    /**
     * Builds the same vCard and metadata parts as uploadBackup, but serializes and gzips the whole
     * form before sending, so progress counts compressed bytes through PRByteArrRequestBody. One
     * value is posted to the returned LiveData, from an OkHttp callback or the catch.
     */
    fun uploadGzipBackup(context: Context, token:String, boundary: String,
                      backup: BackupMetaData,
                      listener: OnNetworkProgressListener?): LiveData<DataWrapper<BackupResponse>> {
        val data = MutableLiveData<DataWrapper<BackupResponse>>()
        val dataWrapper = DataWrapper<BackupResponse>()
        // Computed before the try so the catch can pass it to the analytics error event; it is not
        // sent in the request.
        val isOptOutOrLushaOn = !UserManager.instance.isSocialUser()

        try {
            val parts = ArrayList<MultipartBody.Part>()
            backup.vcards.forEach {
                val file = File(it.path)
                // This body reads the file only when the form is serialized in
                // buildGzippedMultipart, so a missing or unreadable file throws there and lands in
                // the catch.
                val reqFile = file.asRequestBody("text/vcard".toMediaTypeOrNull())
                val part = MultipartBody.Part
                    .create(Headers.headersOf("Content-Disposition", "form-data; name=\"vcard_${it.fileName}\"; filename=\"${it.fileName}\""), reqFile)
                parts.add(part)
            }

            Logger.d("vCards in back: ${backup.vcards.size} vCards in parts: ${parts.size}")
            backup.app_version = AppUtils.getVersionName(context)
            backup.os_version = DeviceUtils.getOsVersion()
            backup.app_id = PackageLogic.getApplicationId()

            val json = buildMetadataJson(backup)
            Logger.json(json)
            val metaBody = json.toRequestBody("application/json".toMediaTypeOrNull())
            val metaPart = MultipartBody.Part
                .create(
                    Headers.headersOf("Content-Disposition", "form-data; name=\"metadata\"; filename=\"metadat.json\""),
                    metaBody
                )
            parts.add(metaPart)
            Logger.e("Parts size: ${parts.size}")
            // The whole form, every vCard file included, is held in memory here; the boundary
            // passed in is the one later sent as the "boundary" header.
            val zippedMpBytes = buildGzippedMultipart(boundary, parts)
            if (zippedMpBytes == null) {
                Log.e(tag,"uploadBackup - Failed to GZip")
                Logger.e("Failed to GZip", "uploadBackup")
                AnalyticsUtils.errorUploadBackupFail(context, "stage 0", "Failed to GZip", isOptOutOrLushaOn, false, null)
                throw Exception("Failed to GZip")
            }
            Logger.d("zippedMpBytes size: ${zippedMpBytes.size}")
            // The total is the compressed length, e.g. a 40000-byte form gzipped to 9000 bytes
            // gives 9000, matching what PRByteArrRequestBody reports chunk by chunk.
            listener?.setTotalSize(zippedMpBytes.size.toLong())
            val uploadBackupsUrl: String = UrlUtils.getUploadBackupsUrl()

            // The gzipped form is sent with a text/plain content type, so the server learns the
            // boundary only from the header set below.
            val body = PRByteArrRequestBody(zippedMpBytes, "text/plain; charset=utf-8", listener)

            // A new OkHttpClient is built for each upload; Authorization uses UserManager's
            // current token rather than any passed value.
            val req = OkHttpClient.Builder()
                    .addInterceptor(OkHttpUtils.getLoggingInterceptor())
                    .build()
                    .newCall(Request.Builder()
                            .url(uploadBackupsUrl)
                            .header("boundary", boundary)
                            .header("Authorization", "bearer ${UserManager.instance.token}")
                            .header("ClientAppKey", "ANDROID_TESTS")
                            .post(body)
                    .build())
            // OkHttp callbacks run off the main thread, so postValue is used here and in the catch
            // below.
            FirebasePerfOkHttpClient.enqueue(req, object: okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    dataWrapper.throwable = e
                    data.postValue(dataWrapper)
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    if (response.isSuccessful) {
                        // The response body is never read; success is reported as
                        // BackupResponse(0, null, null) plus the transaction id when the header is
                        // present.
                        dataWrapper.data = BackupResponse(0, null, null)
                        if (response.headers.names().contains("Transaction-ID")) {
                            dataWrapper.data!!.transactionId =response.headers["Transaction-ID"]
                        }
                    } else {
                        dataWrapper.throwable = Exception(response.message)
                        // On an error response without a Transaction-ID header, data stays null
                        // and only the throwable is set.
                        if (response.headers.names().contains("Transaction-ID")) {
                            dataWrapper.data = BackupResponse(null, null, response.headers["Transaction-ID"])
                        }

                    }
                    // Closing releases the connection, since the body is left unread.
                    response.close()
                    data.postValue(dataWrapper)
                }
            })
        }catch (e: Exception) {
            // Any Exception while building, serializing, gzipping or enqueuing is logged, reported
            // to analytics as "stage 0", then posted as the wrapper's throwable.
            Log.e(tag,"uploadBackup", e)
            Logger.e(e, "uploadBackup")
            AnalyticsUtils.errorUploadBackupFail(context, "stage 0", e.message, isOptOutOrLushaOn, false, null)
            dataWrapper.throwable = e
            data.postValue(dataWrapper)
        }
        return data
    }

}
