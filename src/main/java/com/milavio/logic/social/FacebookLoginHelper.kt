/*
 * Runs a Facebook sign-in. login registers a callback on the shared LoginManager and then starts
 * the read-permission request. Results reach the listener only once the caller passes activity
 * results into the same CallbackManager. signOut clears the SDK's login state.
 */
package com.milavio.logic.social

import android.app.Activity
import android.content.Context
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.milavio.R
import com.milavio.data.SimplerUser
import com.milavio.interfaces.FacebookLoginListener

/**
 * Signs in with Facebook and hands the listener a user of registration type 1 holding the
 * Facebook access token.
 */
class FacebookLoginHelper {

    fun login(context: Context, activity: Activity, callbackManager: CallbackManager, listener: FacebookLoginListener) {
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                val profile = Profile.getCurrentProfile()
                // The current profile may be null right after login, and then the name and picture
                // stay null. The email argument is null, and the SDK user id becomes the user's
                // id.
                val user = SimplerUser(context, profile?.name, null, 1, result.accessToken.userId)
                user.token = result.accessToken.token
                user.imageUrl = profile?.getProfilePictureUri(80, 80)?.toString()
                listener.onSuccess(user)
            }

            override fun onCancel() {
                listener.onCancel()
            }

            override fun onError(error: FacebookException) {
                listener.onError(error.message ?: context.getString(R.string.Something_went_wrong))
            }
        })
        // This starts only after the callback is registered, so the result has a receiver.
        loginManager.logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    fun signOut() {
        LoginManager.getInstance().logOut()
    }
}
