/*
 * Registers a phone-state listener that logs each call-state change, but only after
 * READ_PHONE_STATE is confirmed granted. Without that permission, start returns before anything is
 * registered.
 */
package com.milavio.receivers

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.orhanobut.logger.Logger

class CallLogTest {
    @SuppressLint("NewApi")
    fun start(context: Context){
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        //Permission checking code

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return

        }
        tm.getCallStateForSubscription()

        try {

                val psListener = object : PhoneStateListener() {
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        Logger.i("onCallStateChanged = $state")
                    }
                }
                // Only LISTEN_CALL_STATE is requested, so onCallStateChanged is the only callback
                // that fires, with state as one of TelephonyManager's CALL_STATE values.
                tm.listen(psListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(e.localizedMessage, e)
        }

    }
}
