/*
 * Streams an in-memory byte array as an OkHttp request body, copying it to the sink in 8192-byte
 * chunks and reporting each chunk's length to an optional progress listener. The listener is given
 * the array's full length as its total once, when the body is constructed.
 */
package com.milavio.model.remote.helpers

import com.milavio.interfaces.OnNetworkProgressListener

import java.io.ByteArrayInputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import okio.BufferedSink

class PRByteArrRequestBody(private val bytes: ByteArray,
                           private val contentType: String,
                           private val listener: OnNetworkProgressListener? = null) : RequestBody() {

    private val bufferSize = 8192

    init {
        listener?.setTotalSize(bytes.size.toLong())
    }

    override fun contentType(): MediaType? {
        return contentType.toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        var len: Int
        val reader = ByteArrayInputStream(bytes)
        val buffer = ByteArray(bufferSize)
        reader.use { inputStream ->
            do{
                len = inputStream.read(buffer)
                // read returns -1 once the array is used up, which ends the loop, so only positive
                // lengths are written and reported; an empty array writes nothing.
                if(len > 0L) {
                    listener?.onNetworkProgress(len, false)
                    sink.write(buffer, 0, len)
                }
            } while (len != -1)
        }
    }
}
