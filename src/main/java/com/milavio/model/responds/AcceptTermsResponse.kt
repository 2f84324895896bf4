/*
 * Gson response for accepting terms: the echoed "lsm_tos" value plus a success flag.
 */
package com.milavio.model.responds

import com.google.gson.annotations.SerializedName

data class AcceptTermsResponse(
    @SerializedName("lsm_tos")
    val lsmTos: Int?,
    @SerializedName("success")
    val success: Boolean?
)
