/*
 * Callbacks that report the outcome of a Facebook login to its caller.
 */
package com.milavio.interfaces

import com.milavio.data.SimplerUser

interface FacebookLoginListener {
    fun onSuccess(user: SimplerUser)
    fun onCancel()
    fun onError(message: String)
}
