// Stand-in for the Facebook SDK's sign-in, which can't be resolved here: it starts the sign-in screen and reads the token, the cancel or the error that its answer carries.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.registerCallback(REQUEST_CODE) { resultCode, data ->
            val token = data?.getStringExtra(EXTRA_TOKEN)
            when {
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                token != null -> callback.onSuccess(LoginResult(AccessToken(token)))
                else -> callback.onError(FacebookException(data?.getStringExtra(EXTRA_ERROR)))
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        // This stub starts a plain intent with a fixed action string; the real SDK starts its own
        // FacebookActivity instead.
        activity.startActivityForResult(Intent(ACTION_LOGIN).putExtra(EXTRA_PERMISSIONS, ArrayList(permissions)), REQUEST_CODE)
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.login.LOGIN"
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_TOKEN = "access_token"
        const val EXTRA_ERROR = "error"
        const val REQUEST_CODE = 64206
        private val instance = LoginManager()

        @JvmStatic fun getInstance() = instance
    }
}
