/*
 * Generic reply of the user routes, with a nullable result code and message.
 */
package com.milavio.model.responds

import com.google.gson.annotations.SerializedName

data class BaseResponse(
    @SerializedName("result_code")
    val resultCode: Int?,
    @SerializedName("message")
    val message: String?
)
