/*
 * Sets up process-wide state at launch. It keeps the application context in a static field for
 * code that has none, initializes Paper storage, and gives WorkManager a default configuration
 * when WorkManager asks for one.
 */
package com.milavio.application;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import io.paperdb.Paper;

/** Also gives WorkManager its configuration, so it starts on first use (the backup workers). */
public class SimplerApplication extends Application implements Configuration.Provider {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run.
        context = getApplicationContext();
        Paper.init(context);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
