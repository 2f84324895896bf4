/*
 * Registers the device anonymously with the remote user API and then accepts terms version 1,
 * handling each intent on the IntentService worker thread. onHandleIntent first goes to the
 * foreground on Android O and later. It then gathers device, app and locale details plus hashed
 * account names, and only sends them when the intent carries a non-blank fcmToken. A reply with
 * result code 0 completes login in UserManager with the returned JWT and stores the token, and
 * only then is the accept-terms call sent with that login's token. Both calls go through execute,
 * which runs them synchronously and feeds the Retrofit callbacks; failures are reported to
 * AnalyticsUtils.
 */
package com.milavio.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.milavio.R;
import com.milavio.data.SimplerUser;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.UserManager;
import com.milavio.model.common.DeviceModel;
import com.milavio.model.remote.ApiController;
import com.milavio.model.remote.RemoteUserApi;
import com.milavio.model.requests.AcceptTermsRequest;
import com.milavio.model.requests.SendFcmTokenRequest;
import com.milavio.model.responds.AcceptTermsResponse;
import com.milavio.model.responds.FccRespond;
import com.milavio.ui.activities.BaseAppLauncherActivity;
import com.milavio.utils.AccountUtils;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.AppUtils;
import com.milavio.utils.DeviceUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.RetrofitUtils;
import com.milavio.utils.StringsUtils;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterAnonymousLoginService extends IntentService {

    /**
     * Captures the service instance itself, which is later passed to UserManager as the login
     * context.
     */
    private Context serviceContext = this;

    /**
     * The name passed to super is used for the IntentService worker thread.
     */
    public RegisterAnonymousLoginService() {
        super("RegisterNoLoginService");
    }

    /**
     * NotificationChannel exists only from O onward; calling this on every intent reuses a channel
     * that already has the same id, and if NotificationManager is unavailable, creation is skipped
     * but the id is still returned.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId) {
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(chan);
        }
        return channelId;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null){
            // Moves the service to the foreground before the slow network calls, with a
            // notification that opens BaseAppLauncherActivity when tapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = createNotificationChannel(getPackageName() + ".RegisterAnonymousLoginService");

                Intent notificationIntent = new Intent(this, BaseAppLauncherActivity.class);

                // Android 12 (S) and later require an explicit mutability flag on PendingIntents,
                // so FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT refreshes an existing
                // pending intent with request code 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification =
                        new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setContentTitle(getText(R.string.app_name))
                                .setSmallIcon(R.drawable.ic_launcher_merge)
                                .setContentIntent(pendingIntent)
                                .build();

                // Id 1 identifies the foreground notification; startForeground does not accept an
                // id of 0.
                startForeground(1, notification);
            }

            String fcmToken = intent.getStringExtra("fcmToken");
            String deviceId = DeviceUtils.getDeviceUniqueID(this);
            String deviceBrand = DeviceUtils.getDeviceManufacturer();
            String deviceModel = DeviceUtils.getDeviceModel();
            String osVersion = DeviceUtils.getOsVersion();
            String appVersion = AppUtils.Companion.getVersionName(this);
            ArrayList<String> accountsHashedSet;
            ArrayList<String> accountsArray = AccountUtils.getAccounts(this);
            // An empty account list is only reported to analytics; registration continues with an
            // empty hashed list.
            if(accountsArray.isEmpty()){
                AnalyticsUtils.deviceWithoutAccounts(this);
            }
            // Each account string is replaced by its StringsUtils.toSha256 form, in the same
            // order, so the request carries no raw account names.
            accountsHashedSet = new ArrayList<String>(accountsArray.size());
            for(String account: accountsArray){
                accountsHashedSet.add(StringsUtils.toSha256(account));
            }

            String simCountryIso = DeviceUtils.getCountryCode(this);
            String language = Locale.getDefault().getLanguage();
            int applicationId = PackageLogic.getApplicationId();
            DeviceModel requestDeviceModel = new DeviceModel("Android",deviceId,deviceBrand,deviceModel);
            // A missing or whitespace-only token, such as "  ", skips both calls, so the intent
            // ends without any login attempt.
            if (fcmToken != null && !fcmToken.trim().isEmpty()){
                // Both calls run on this worker thread, so the service stays started (and in the
                // foreground) until their results are stored.
                execute(ApiController.createService(RemoteUserApi.class).sendFcmToken(
                        new SendFcmTokenRequest(appVersion,osVersion,fcmToken,applicationId,accountsHashedSet,simCountryIso,language,requestDeviceModel)
                ), new Callback<FccRespond>() {
                    @Override
                    public void onResponse(Call<FccRespond> call, Response<FccRespond> response) {
                        Log.d("RegisterNoLoginService", "onResponse");

                        // Failures are reported with different codes: the body's result code (or
                        // -1 when there is no body) for a non-zero result, -1 with the parsed
                        // error text for a non-2xx status, and -10 with the exception message for
                        // a transport failure in onFailure.
                        if (response.isSuccessful()){
                            if (response.body() != null && response.body().getResultCode() == 0) {
                                try {
                                    // The accept-terms call below reads getToken afterwards, so it
                                    // depends on onLoginCompleted having run first with the
                                    // response's JWT.
                                    SimplerUser user =  new SimplerUser(RegisterAnonymousLoginService.this,null,null,0,null);
                                    UserManager.Companion.getInstance().onLoginCompleted(user,response.body().getJwt(),false,serviceContext);
                                    AnalyticsUtils.anonymousLoginCompleted(RegisterAnonymousLoginService.this);
                                    //update fcm token to Store and update
                                    BaseAppLauncherActivity.storeAndUpdateToken(fcmToken);

                                    // This nested call also runs synchronously on this thread, and
                                    // any exception thrown by its callbacks reaches the catch
                                    // below, where it is reported as a failed anonymous login.
                                    execute(ApiController.createService(RemoteUserApi.class).acceptTerms("bearer " + UserManager.Companion.getInstance().getToken(),new AcceptTermsRequest(1)),
                                            new Callback<AcceptTermsResponse>() {
                                                @Override
                                                public void onResponse(Call<AcceptTermsResponse> call, Response<AcceptTermsResponse> response) {
                                                    // Only a successful HTTP status records terms
                                                    // version 1 as accepted.
                                                    if (response.isSuccessful()) {
                                                        FilesUtils.saveToPreferences("terms_version", 1);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<AcceptTermsResponse> call, Throwable t) {
                                                    Toast.makeText(RegisterAnonymousLoginService.this, "Api error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                } catch (Exception e) {
                                    // The body was checked as non-null before entering the try, so
                                    // the failure is reported with its result code, which is 0 on
                                    // this path.
                                    Log.e("RegisterNoLoginService", "onResponse", e);
                                    AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this,response.body().getResultCode(),"General Error: " + e.getMessage());
                                }
                            } else {
                                AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this,response.body() != null ? response.body().getResultCode() : -1, "General Error");
                            }
                        } else {
                            String error = RetrofitUtils.handleErrorResponse(response);
                            Log.e("RegisterNoLoginService", "onResponse", new Exception(error));
                            AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this,-1,error);
                        }
                    }

                    @Override
                    public void onFailure(Call<FccRespond> call, Throwable t) {
                        Log.e("RegisterNoLoginService", "onFailure ", t);
                        AnalyticsUtils.anonymousLoginFailed(RegisterAnonymousLoginService.this,-10,t.getMessage());
                    }
                });
            }
        }
    }

    /** Runs the call on the calling thread and hands its outcome to the callback, as enqueue would. */
    private static <T> void execute(Call<T> call, Callback<T> callback) {
        // call.execute blocks until the HTTP exchange ends, and non-2xx statuses still go to
        // onResponse; only exceptions from execute become onFailure, because onResponse runs
        // outside the try, so an exception thrown by a callback propagates to the caller.
        Response<T> response;
        try {
            response = call.execute();
        } catch (Exception e) {
            callback.onFailure(call, e);
            return;
        }
        callback.onResponse(call, response);
    }
}
