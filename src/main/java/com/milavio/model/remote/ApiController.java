package com.milavio.model.remote;

import androidx.core.content.ContextCompat;

import com.milavio.application.SimplerApplication;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.OkHttpUtils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the backend, on the base URL of the selected environment. Their
 * callbacks run on the main thread.
 */
public class ApiController {

    public static <T> T createService(Class<T> serviceClass) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(OkHttpUtils.getLoggingInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PackageLogic.getInstance().getBaseUrl())
                .client(client)
                .callbackExecutor(ContextCompat.getMainExecutor(SimplerApplication.getContext()))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
