/*
 * Keeps the signed-in user session: a Facebook or Google sign-in produces a SimplerUser, and
 * login() sends it with device details to the remote login API. On a usable jwt, onLoginCompleted
 * stores the token with the user in Paper, posts LoginEvent(true), and sets opt-in and backup
 * state from the saved preference. Every read of the user or token goes back to Paper storage, and
 * getUser also migrates users saved in the older file format. Sign-out first signs out of the
 * matching provider and then clears the session, posting LoginEvent(false). One shared instance is
 * reached through the companion object.
 */
package com.milavio.logic

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.Profile
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.orhanobut.logger.Logger
import com.milavio.R
import com.milavio.application.SimplerApplication
import com.milavio.data.SimplerUser
import com.milavio.events.LoginEvent
import com.milavio.interfaces.FacebookLoginListener
import com.milavio.logic.social.FacebookLoginHelper
import com.milavio.logic.social.GoogleLoginHelper
import com.milavio.model.DataWrapper
import com.milavio.model.common.DeviceModel
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.remote.repositories.UserRepository
import com.milavio.model.requests.LoginRequest
import com.milavio.model.responds.LoginResponse
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.AppUtils
import com.milavio.utils.DeviceUtils
import com.milavio.utils.FilesUtils
import com.milavio.utils.RetrofitUtils
import io.paperdb.Paper
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Holds no session fields of its own, so the user and token seen by callers are whatever saveUser
 * or clearSession last left under the "simplerUser" key.
 */
class UserManager {

    private val firstRequestCode = 1000
    private val secondRequestCode = 1001
    private val thirdRequestCode = 1002
    /**
     * Read once, when the instance is built, from the application context rather than a caller's
     * context.
     */
    private val deviceCountryCode: String = DeviceUtils.getCountryCode(SimplerApplication.getContext())
    private val deviceLanguage: String = Locale.getDefault().language

    /**
     * A null or empty jwt counts as a failed login and shows a toast with the server's error
     * message. The toast is posted to the main looper so it can be shown whatever thread calls
     * this method.
     */
    fun onLoginCompleted(user: SimplerUser, loginResponse: LoginResponse, context: Context) {
        val token = loginResponse.jwt

        if (token.isNullOrEmpty()) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "Login failed: " + loginResponse.errorMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            onLoginCompleted(user, loginResponse.jwt, loginResponse.isDataExist, context)
        }
    }

    @SuppressLint("CheckResult")
    fun onLoginCompleted(user: SimplerUser, jwt: String, isDataExist: Boolean, context: Context) {
        Logger.e("UserManager onLoginCompleted")
        user.token = jwt
        saveUser(user)
        EventBus.getDefault().post(LoginEvent(true))

        // The stored opt-in preference decides the branch: opted in means the server is told optIn
        // and a silent backup is scheduled, otherwise it is told optOut and any scheduled backup
        // is cancelled.
        if (OptOutLogic.getInstance().readOptInPref()) {
            UserRepository().optIn("bearer " + instance.getToken())
            BackupLogic.getInstance().scheduleSilentBackupJob(context, !isDataExist)
        } else {
            UserRepository().optOut("bearer " + instance.getToken())
            BackupLogic.getInstance().cancelSilentBackupJob(context)
        }

        CallerIdLogic.getInstance().refreshCallerIdEnabled()
        if (user.imageUrl != null) {
            // Loads the avatar into Glide's cache ahead of display, and only when the user has an
            // image URL.
            Glide.with(SimplerApplication.getContext()).load(user.imageUrl).preload()
        }

        FilesUtils.saveToPreferences("scoreSent", true)
    }

    /**
     * Returns the LiveData at once; it gets a value only later, from a helper callback or from
     * login(). Cancel maps to the generic error string and an error keeps the helper's message,
     * both on the same wrapper instance.
     */
    fun loginWithFacebook(context: Context, activity: Activity, callbackManager: CallbackManager): LiveData<DataWrapper<LoginResponse>> {
        val facebookLoginHelper = FacebookLoginHelper()
        val liveData = MutableLiveData<DataWrapper<LoginResponse>>()
        val wrapper = DataWrapper<LoginResponse>()
        facebookLoginHelper.login(context, activity, callbackManager, object : FacebookLoginListener {
            override fun onSuccess(user: SimplerUser) {
                login(context, liveData, wrapper, user)
            }

            override fun onCancel() {
                wrapper.throwable = Throwable(context.getString(R.string.Something_went_wrong))
                liveData.value = wrapper
            }

            override fun onError(message: String) {
                wrapper.throwable = Throwable(message)
                liveData.value = wrapper
            }
        })
        return liveData
    }

    // Sends the login request to the Simpler server and reports the result through liveData
    private fun login(context: Context, liveData: MutableLiveData<DataWrapper<LoginResponse>>, wrapper: DataWrapper<LoginResponse>, user: SimplerUser) {
        val deviceUniqueID = DeviceUtils.getDeviceUniqueID(context)
        val deviceManufacturer = DeviceUtils.getDeviceManufacturer()
        val deviceModel = DeviceUtils.getDeviceModel()
        val osVersion = DeviceUtils.getOsVersion()
        val versionName = AppUtils.getVersionName(context)
        val countryCode = DeviceUtils.getCountryCode(context)
        val language = Locale.getDefault().language
        val applicationId = PackageLogic.getApplicationId()
        val api = ApiController.createService(RemoteUserApi::class.java)
        // The request carries the provider's token and authCode from the social user, plus device
        // and app details.
        val request = LoginRequest(user.registrationType, versionName, osVersion, user.token,
                user.authCode, applicationId, countryCode, language,
                DeviceModel("Android", deviceUniqueID, deviceManufacturer, deviceModel))
        val headers: MutableMap<String, String> = HashMap()
        headers["ClientAppKey"] = "YOUR_CLIENT_APP_KEY"
        val token = getToken()
        // Authorization is sent only when a session token is already stored, for example from an
        // earlier login.
        if (!token.isNullOrEmpty()) {
            headers["Authorization"] = "bearer " + getToken()
        }
        api.login(headers, request).enqueue(object : Callback<LoginResponse> {
            // On a network failure the provider sign-out runs and the session is cleared, so no
            // half-finished login stays stored. Analytics gets -1 as the result code.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                signOutByType(user.registrationType)
                wrapper.throwable = t
                AnalyticsUtils.loginError(context, -1, t.message, user.registrationType, null)
                liveData.value = wrapper
            }

            override fun onResponse(call: Call<LoginResponse>?, response: Response<LoginResponse>?) {
                // Success needs an HTTP success code and a non-empty jwt; a 200 response with an
                // empty jwt still takes the error path below. The session is saved before liveData
                // is set, so observers already find the stored user and token.
                if (response != null && response.isSuccessful && !response.body()?.jwt.isNullOrEmpty()) {
                    wrapper.data = response.body()
                    onLoginCompleted(user, wrapper.data, context)
                    liveData.value = wrapper
                    return
                }
                // Any other response signs out of the provider and reports the server's result
                // code, error message and transaction-id header, with -1 when the body carries no
                // code.
                signOutByType(user.registrationType)
                wrapper.throwable = Throwable(RetrofitUtils.handleErrorResponse(response))
                AnalyticsUtils.loginError(context,
                        response?.body()?.resultCode ?: -1,
                        response?.body()?.errorMessage,
                        user.registrationType,
                        response?.headers()?.get("transaction-id"))
                liveData.value = wrapper
            }
        })
    }

    /**
     * When createUser returns null the error is set synchronously, so the LiveData already has a
     * value when returned. Otherwise it is filled later by login().
     */
    fun loginWithGoogle(context: Context, account: GoogleSignInAccount): LiveData<DataWrapper<LoginResponse>> {
        val googleLoginHelper = GoogleLoginHelper()
        val liveData = MutableLiveData<DataWrapper<LoginResponse>>()
        val wrapper = DataWrapper<LoginResponse>()

        val user = googleLoginHelper.createUser(context, account)

        if (user == null) {
            wrapper.throwable = Throwable(context.getString(R.string.Something_went_wrong))
            liveData.value = wrapper
        } else {
            login(context, liveData, wrapper, user)
        }

        return liveData
    }

    fun getGoogleSignInClient(context: Context): GoogleSignInClient {
        return GoogleLoginHelper().getGoogleSignInClient(context)
    }

    fun getUser(): SimplerUser? {
        // Tries the current Paper format first; anything stored there that is not a SimplerUser
        // counts as absent.
        var user: Any? = Paper.book().read<Any>("simplerUser")

        if (user is SimplerUser) {
            //user is saved correctly
        } else {
            // Falls back to the legacy file. A legacy user starts the asynchronous token
            // conversion, is saved at once in the new format, and the legacy file is then cleared
            // so the migration runs only once. Returns null when neither store holds a user.
            user = FilesUtils.loadSimplerUserFromFile()
            if (user is SimplerUser) {
                //old format detected, user is converted and saved
                val safeContext = SimplerApplication.getContext()
                convertToNewUser(safeContext, user)

                saveUser(user)
                FilesUtils.saveSimplerUser(null)
            }
        }
        return user as? SimplerUser
    }

    fun saveUser(user: SimplerUser) {
        Paper.book().write("simplerUser", user)
    }

    /**
     * Trades the legacy token for a new jwt. On failure the old token is kept under the "fcmToken"
     * preference and the user is signed out of the matching provider.
     */
    private fun convertToNewUser(context: Context, user: SimplerUser): LiveData<DataWrapper<LoginResponse>> {
        val liveData = MutableLiveData<DataWrapper<LoginResponse>>()
        val wrapper = DataWrapper<LoginResponse>()

        ApiController.createService(RemoteUserApi::class.java).convertAuthentication(user.token).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                FilesUtils.saveToPreferences("fcmToken", user.token)
                signOutByType(user.registrationType)
                wrapper.throwable = t
                liveData.value = wrapper
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (!response.isSuccessful || response.body()?.jwt.isNullOrEmpty()) {
                    FilesUtils.saveToPreferences("fcmToken", user.token)
                    signOutByType(user.registrationType)
                    wrapper.throwable = Throwable(RetrofitUtils.handleErrorResponse(response))
                } else {
                    wrapper.data = response.body()

                    // A missing avatar is taken first from the Google account photo and then from
                    // the Facebook profile picture at 80 by 80.
                    if (user.imageUrl == null) {
                        val currentGoogleAccount = GoogleSignIn.getLastSignedInAccount(context)
                        val currentFacebookProfile = Profile.getCurrentProfile()
                        if (currentGoogleAccount?.photoUrl != null) {
                            user.imageUrl = currentGoogleAccount.photoUrl.toString()
                        } else if (currentFacebookProfile?.getProfilePictureUri(80, 80) != null) {
                            user.imageUrl = currentFacebookProfile.getProfilePictureUri(80, 80).toString()
                        }
                    }

                    onLoginCompleted(user, wrapper.data, context)
                }
                liveData.value = wrapper
            }
        })
        return liveData
    }

    /**
     * Removes the stored user, tells listeners the user is logged out, stops and resets backup
     * state, and runs the logout cleanup task.
     */
    private fun clearSession() {
        Paper.book().delete("simplerUser")

        EventBus.getDefault().post(LoginEvent(false))
        BackupLogic.getInstance().cancelSilentBackupJob(SimplerApplication.getContext())
        BackupLogic.getInstance().resetCounters()
        LogOutCleanUp().execute()
    }


    fun isSocialUser(): Boolean {
        // Registration types 1 and 2 are the social logins; each getUser call here reads storage
        // again.
        return getUser()?.registrationType == 2 || getUser()?.registrationType == 1
    }

    fun hasToken(): Boolean {
        return !getToken().isNullOrEmpty()
    }

    fun getToken(): String? {
        return getUser()?.token
    }

    fun signOut() {
        getUser()?.let {
            signOutByType(it.registrationType)
        }
    }

    // 0: no social account, 1: Facebook, 2: Google
    private fun signOutByType(regType: Int) {
        // Any value other than 0, 1 or 2 does nothing. For Google, clearSession runs in the
        // signOut callback, so the session is cleared only when that callback fires.
        when (regType) {
            0 -> clearSession()

            1 -> {
                FacebookLoginHelper().signOut()
                clearSession()
            }

            2 -> GoogleLoginHelper().signOut {
                clearSession()
            }
        }
    }

    // Kotlin callers read the session as properties: UserManager.instance.token / .user
    val user: SimplerUser? @JvmName("currentUser") get() = getUser()
    /**
     * The JvmName annotations keep these getters from clashing with the getUser() and getToken()
     * methods, which have the same JVM signatures.
     */
    val token: String? @JvmName("currentToken") get() = getToken()

    companion object {
        // Created on the first access to instance and reused after that.
        private var sharedInstance: UserManager? = null

        // Lazily created shared instance: UserManager.instance (Kotlin), UserManager.getInstance() (Java)
        @JvmStatic
        val instance: UserManager
            get() {
                if (sharedInstance == null) {
                    sharedInstance = UserManager()
                }
                return sharedInstance as UserManager
            }
    }
}
