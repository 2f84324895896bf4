/*
 * A lazily created singleton downloads an image through a URL connection wrapped for Firebase
 * Performance monitoring and decodes it into a Bitmap.
 */
package com.milavio.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.IOException
import java.net.URL
import java.net.URLConnection

class ImageUtils {

    private val tag = "ImageUtils"

    companion object {
        private var instance: ImageUtils? = null

        fun getInstance(): ImageUtils {
            if (instance == null) {
                instance = ImageUtils()
            }
            return instance!!
        }
    }

    @Throws(IOException::class)
    fun getBitmap(url: String): Bitmap? {
        val connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as URLConnection?
        return connection?.inputStream?.use { BitmapFactory.decodeStream(it) }
    }

}
