package com.milavio.logic.social

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.milavio.application.SimplerApplication
import com.milavio.data.SimplerUser

/**
 * Google sign-in: the client that shows the account picker, the user made from the picked account
 * (registration type 2, its id token and server auth code) and the sign-out.
 */
class GoogleLoginHelper {

    private val serverClientId = "simpler-backend"

    fun getGoogleSignInClient(context: Context): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(serverClientId)
            .requestServerAuthCode(serverClientId)
            .build()
        return GoogleSignIn.getClient(context, options)
    }

    /** Null when the account carries no id token to sign in to the backend with. */
    fun createUser(context: Context, account: GoogleSignInAccount): SimplerUser? {
        if (account.idToken.isNullOrEmpty()) return null
        val user = SimplerUser(context, account.displayName, account.email, 2, account.id)
        user.token = account.idToken
        user.authCode = account.serverAuthCode
        user.imageUrl = account.photoUrl?.toString()
        return user
    }

    fun signOut(onSignedOut: () -> Unit) {
        getGoogleSignInClient(SimplerApplication.getContext()).signOut().addOnCompleteListener { onSignedOut() }
    }
}
