/*
 * Reply to the backup upload. Every field is nullable because Gson leaves a missing key null.
 */
package com.milavio.model.responds

import com.google.gson.annotations.SerializedName

data class BackupResponse(
    @SerializedName("result_code")
    val resultCode: Int?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("transaction_id")
    var transactionId: String?
)
