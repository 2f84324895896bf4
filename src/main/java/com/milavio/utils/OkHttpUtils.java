package com.milavio.utils;

import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpUtils {

    /** Logs each request and reply line (bodies stay out of the log). */
    public static HttpLoggingInterceptor getLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return interceptor;
    }
}
