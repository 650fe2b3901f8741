/*
 * Exposes Android features to JavaScript in a WebView, so the page can drive app updates,
 * analytics and push setup, Facebook login, screen orientation and closing the app. Each annotated
 * method can be called by name from the page. Results that arrive later, from the update download
 * and from Facebook login, are returned by evaluating window.AndroidShell callbacks in the same
 * WebView. Most methods catch and log their own exceptions, so a failure never reaches the page as
 * an error; the page sees only the callback or the return value.
 */
package com.garvolio.luckylandslots

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.braze.support.JsonUtils
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.Locale

class WebInterface(private val mContext: AppCompatActivity, private val apkURL: String, private val pushPermissionLauncher: ActivityResultLauncher<String>, private val callbackManager: CallbackManager, private val llsWebView: WebView) {
    /**
     * Log tag shared by the AppsFlyer methods.
     */
    private val AF_TAG: String = "Appsflyer"

    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun checkVersion(minVersion: Long): Boolean {
        try {
            val pInfo = mContext.packageManager
                .getPackageInfo(mContext.packageName, 0)

            if (pInfo.versionCode < minVersion) {
                Log.d("VERSION", "Need to update")
                return true
            }

            return false
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return false
    }

    @JavascriptInterface
    fun downloadUpdate() {
        try {
            // Both callbacks post to the WebView so that evaluateJavascript runs on the view's
            // thread, whatever thread SelfUpdater invokes them on. JavaScript interface methods
            // themselves run on a WebView background thread.
            val successCallback: () -> Unit = {
                llsWebView.post {
                    llsWebView.evaluateJavascript("window.AndroidShell.OnDownloadUpdateSuccess()", null)
                }
            }

            val failCallback: () -> Unit = {
                llsWebView.post {
                    llsWebView.evaluateJavascript("window.AndroidShell.OnDownloadUpdateFailed()", null)
                }
            }

            SelfUpdater(this.mContext).downloadApk(apkURL, successCallback, failCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun installUpdate() {
        try {
            // clearCache must run on the view's thread, so it is only queued here. deleteAllData
            // and installApk run at once, so the install can start before the cache is cleared.
            llsWebView.post {
                llsWebView.clearCache(true)
                Log.d("CACHE", "Cleared browser cache")
            }
            WebStorage.getInstance().deleteAllData()
            Log.d("CACHE", "Cleared all web storage cache")
            SelfUpdater(this.mContext).installApk()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun startBrazeSession(uid: String) {
        try {
            Log.d("BRAZE", "Starting Shell APK Braze session")
            // The user is changed first so that the custom event is logged against uid.
            Braze.getInstance(this.mContext).changeUser(uid)
            Braze.getInstance(this.mContext).logCustomEvent("LLS_APP_SHELL")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun registerPushToken() {
        try {
            // launch returns without waiting for the user's answer, so the token fetch starts
            // whatever the permission outcome.
            pushPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("Firebase", "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                Log.i("Firebase", "Registering firebase token in Application class: $token")

                Braze.getInstance(mContext).setRegisteredPushToken(token)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun cookiePermissionGranted() {
        Log.d(AF_TAG, "starting appsflyer")
        AppsFlyerLib.getInstance().start(this.mContext)
    }

    @JavascriptInterface
    fun sendAppsFlyerEvent(eventName: String, eventValues: String) {
        try {
            Log.d(AF_TAG, "AF Event $eventName::: $eventValues")
            // eventValues must be the text of a JSON object, for example {"amount":5}, which
            // becomes a map of amount to 5. Malformed text is caught below, and no event is sent.
            val eventValuesObj = JSONObject(eventValues)
            Log.d(AF_TAG, "AF Event JSONObj $eventValuesObj")
            val eventValuesMap = JsonUtils.convertJSONObjectToMap(eventValuesObj)
            Log.d(AF_TAG, "AF Event ::: $eventValuesMap.toString()")

            AppsFlyerLib.getInstance().logEvent(this.mContext, eventName, eventValuesMap)
        } catch (t: Throwable) {
            Log.e(AF_TAG, "Could not parse malformed JSON: \"$eventValues\"")
        }
    }

    @JavascriptInterface
    fun setAppsFlyerCustomerUserId(id: String) {
        try {
            Log.w(AF_TAG, "AF setting UserID :::  $id")
            AppsFlyerLib.getInstance().setCustomerUserId(id)
        } catch (t: Throwable) {
            Log.e(AF_TAG, "Could not set user id")
        }
    }

    @JavascriptInterface
    fun doFacebookLogin() {
        try {
            // Each outcome becomes one call to OnFacebookLoginResult(token, error, cancelled).
            // Success passes the access token, cancel passes cancelled as true, and an error
            // passes its message.
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    onLoginResultJSCallback(loginResult.accessToken.token, null, false)
                }

                override fun onCancel() {
                    onLoginResultJSCallback(null, null, true)
                }

                override fun onError(error: FacebookException) {
                    onLoginResultJSCallback(null, error.message, false)
                }

                // A null token or error reaches the page as JS null.
                private fun onLoginResultJSCallback(token: String?, error: String?, cancelled: Boolean) {
                    // Values are quoted as JS string literals so they cannot break out of the call
                    llsWebView.evaluateJavascript(
                        "window.AndroidShell.OnFacebookLoginResult(" + token?.let(JSONObject::quote) + ", " + error?.let(JSONObject::quote) + ", " + cancelled + ");", null
                    )
                }
            })
            // The outcome reaches the page only through callbackManager and the callback
            // registered above.
            LoginManager.getInstance().logInWithReadPermissions(this.mContext, listOf("public_profile", "email"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun allowAutoRotation() {
        try {
            // SENSOR lets the screen follow the device into any orientation.
            mContext.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } catch (e: Exception) {
            Log.e("ORIENTATION", "Could not set SCREEN_ORIENTATION_SENSOR")
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun denyAutoRotation() {
        try {
            // SENSOR_LANDSCAPE limits the screen to the two landscape orientations.
            mContext.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } catch (e: Exception) {
            Log.e("ORIENTATION", "Could not set SCREEN_ORIENTATION_SENSOR")
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix check ignores case, which avoids repeating the maker. With manufacturer
        // "abc", model "abc One" gives "Abc One", and model "One" gives "Abc One".
        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalized(model)
        } else {
            capitalized(manufacturer) + " " + model
        }
    }

    @JavascriptInterface
    fun quitApp() {
        // Closes the activity and also removes its task from the recent-apps list.
        mContext.finishAndRemoveTask()
    }

    private fun capitalized(s: String): String {
        // Only a lowercase first character is titlecased: "abc" becomes "Abc", while "ABC" and the
        // empty string are returned unchanged.
        if (s.isEmpty()) return s
        val first = s[0]
        return if (Character.isLowerCase(first)) {
            first.titlecase(Locale.getDefault()) + s.substring(1)
        } else {
            s
        }
    }
}
