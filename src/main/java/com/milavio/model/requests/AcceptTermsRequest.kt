/*
 * Gson request body carrying the terms-of-service value, serialized as "lsm_tos".
 */
package com.milavio.model.requests

import com.google.gson.annotations.SerializedName

data class AcceptTermsRequest(
    @SerializedName("lsm_tos")
    val lsmTos: Int?
)
