/*
 * Each call builds a fresh Retrofit service through ApiController, enqueues the request and
 * returns at once. LogCallback logs the HTTP status or the failure under the route's name, and
 * nothing is reported back to the caller.
 */
package com.milavio.model.remote.repositories

import com.orhanobut.logger.Logger
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.responds.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Tells the backend whether the user shares data (opt-in) or not (opt-out). The reply is only
 * logged.
 */
class UserRepository {

    fun optIn(bearer: String) {
        ApiController.createService(RemoteUserApi::class.java).optIn(bearer).enqueue(LogCallback("optIn"))
    }

    fun optOut(bearer: String) {
        ApiController.createService(RemoteUserApi::class.java).optOut(bearer).enqueue(LogCallback("optOut"))
    }

    /**
     * onResponse runs for any HTTP status, so an error reply such as 401 is only logged as its
     * code.
     */
    private class LogCallback(private val name: String) : Callback<BaseResponse> {
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            Logger.d("$name: ${response.code()}")
        }

        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            Logger.e(t, name)
        }
    }
}
