/*
 * Streams a file as an OkHttp request body in 8192-byte chunks, reporting each chunk's length to
 * an optional progress listener. Unlike PRByteArrRequestBody it never sets the listener's total,
 * so the caller must do that before the body is written. The file is opened only when writeTo
 * runs, not at construction.
 */
package com.milavio.model.remote.helpers

import com.milavio.interfaces.OnNetworkProgressListener

import java.io.File
import java.io.FileInputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

class PRRequestBody(private val file: File,
                    private val contentType: String,
                    private val listener: OnNetworkProgressListener? = null): RequestBody() {

    private val bufferSize = 8192

    override fun contentType(): MediaType? {
        return contentType.toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        val buffer = ByteArray(bufferSize)

        val reader = FileInputStream(file)
        reader.use {
            inputStream ->
                var reading = true
                while(reading) {
                    val len = inputStream.read(buffer)
                    if(len > 0) {
                        listener?.onNetworkProgress(len, false)
                        sink.write(buffer, 0, len)
                    } else {
                        reading = false
                    }
                }
        }
    }
}
