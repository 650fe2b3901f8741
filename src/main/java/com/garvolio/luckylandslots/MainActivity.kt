/*
 * Builds a JavaScript-enabled WebView as the whole screen, exposes two bridge objects to the page
 * under the names Android and AndroidDebug, then loads the page URL from resources. The Facebook
 * callback manager made with the activity is given to the bridge, and onActivityResult forwards
 * each activity result to it, which is how sign-in answers get back to the bridge.
 */
package com.garvolio.luckylandslots

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import unnamed.DebugWebInterface

/** Shows the game page full screen and hands it the native bridges. */
class MainActivity : AppCompatActivity() {
    private val callbackManager = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Result launchers must be registered during onCreate, before the activity starts, so it
        // is made here and handed to the bridge; the empty callback ignores whether the permission
        // was granted.
        val pushPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        setContentView(webView)
        // Interfaces must be added before loadUrl, because a WebView only exposes them to pages
        // loaded after the call.
        webView.addJavascriptInterface(WebInterface(this, getString(R.string.apk_url), pushPermissionLauncher, callbackManager, webView), "Android")
        webView.addJavascriptInterface(DebugWebInterface(), "AndroidDebug")
        webView.loadUrl(getString(R.string.page_url))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding the callback registered through LoginManager never runs, and the
        // page never hears the sign-in result.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
