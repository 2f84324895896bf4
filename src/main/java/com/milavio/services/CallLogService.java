/*
 * Keeps a CallLogObserver registered on the resolver for CallLogObserver.CONTENT_URI and its
 * descendants while the service lives, and reports through a static field whether a started
 * instance exists. onCreate registers the observer and calls onChange once, so current data is
 * handled without waiting for a change. onStartCommand records the instance, and onDestroy clears
 * it and unregisters the observer.
 */
package com.milavio.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;

import com.milavio.utils.Logger;

public class CallLogService extends Service {

    private static CallLogService instance;

    // Fields
    private CallLogObserver callLogObserver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The instance is set here, not in onCreate, so isServiceAlive turns true only after the
        // first start command. START_STICKY asks the system to recreate the service if it is
        // killed.
        instance = this;
        return START_STICKY;
    }

    public static boolean isServiceAlive() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            registerCallLogObserver();
            // One manual onChange handles the current contents straight away.
            callLogObserver.onChange(false);

        } catch (Exception e) {
            Logger.e("Simpler", e);
        }
    }

    private void registerCallLogObserver() {
        callLogObserver = new CallLogObserver(null, this);
        ContentResolver contentResolver = getContentResolver();
        contentResolver.registerContentObserver(CallLogObserver.CONTENT_URI, true, callLogObserver);
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (callLogObserver != null)
            getContentResolver().unregisterContentObserver(callLogObserver);

        super.onDestroy();
    }
}
