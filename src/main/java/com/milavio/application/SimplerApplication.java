package com.milavio.application;

import android.app.Application;
import android.content.Context;

import io.paperdb.Paper;

public class SimplerApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Paper.init(context);
    }
}
