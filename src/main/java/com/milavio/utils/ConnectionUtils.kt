/*
 * Offers a blocking connectivity check that treats a successful DNS lookup of a public host as
 * being online.
 */
package com.milavio.utils

import android.content.Context
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object ConnectionUtils {
    // Resolves a public host name on the IO dispatcher to check connectivity
    fun isConnectedToInternet(context: Context): Boolean = runBlocking {
        withContext(Dispatchers.IO) {
            var isInternetConnection = false;
            try {
                val ipAddress: InetAddress = InetAddress.getByName("google.com")
                isInternetConnection = !ipAddress.equals("")

            } catch (e: Exception) {
                isInternetConnection = false
            }
            isInternetConnection
        }
    }
}
