/*
 * Robolectric tests run MainActivity through its full lifecycle, pull the WebView and its two
 * registered bridge objects out of it, and call bridge methods directly, as the page would.
 * Effects are checked through Robolectric shadows (loaded URL, evaluated scripts, started
 * activities, toasts) and through the stub SDK singletons, which keep what they are told.
 * Asynchronous results are awaited by polling the WebView's last evaluated script while idling the
 * main looper.
 */
package com.garvolio.luckylandslots

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.facebook.login.LoginManager
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import unnamed.DebugWebInterface
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so onCreate has already added the bridges and loaded
     * the page.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The WebView is the only content view MainActivity sets, so it is child 0 of the content
     * frame.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Fetched by the names MainActivity registers; a changed name makes this cast fail.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebInterface
    private val pageLog = shadowOf(webView).getJavascriptInterface("AndroidDebug") as DebugWebInterface

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper so posted scripts run, then checks; 100 rounds of 50 ms give about 5
     * seconds. Only the last evaluated script is compared, so a later script would hide an earlier
     * match.
     */
    private fun awaitPageCall(script: String) {
        repeat(100) {
            idle()
            if (shadowOf(webView).lastEvaluatedJavascript == script) return
            Thread.sleep(50)
        }
        fail("the page never got $script")
    }

    @Test fun startLoadsThePageWithJavaScriptOn() {
        assertEquals(activity.getString(R.string.page_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test fun showToast() {
        bridge.showToast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
    }

    @Test fun checkVersionIsTrueOnlyBelowMinVersion() {
        assertTrue(bridge.checkVersion(2))
        assertFalse(bridge.checkVersion(1))
    }

    @Test fun downloadUpdateThenInstallUpdate() {
        // The test relies on the apk_url resource naming this server's /app.apk on port 8765.
        val server = HttpServer.create(InetSocketAddress("localhost", 8765), 0)
        // The declared length 3 matches the three bytes written.
        server.createContext("/app.apk") { it.sendResponseHeaders(200, 3); it.responseBody.use { body -> body.write(byteArrayOf(1, 2, 3)) } }
        server.start()
        try {
            bridge.downloadUpdate()
            awaitPageCall("window.AndroidShell.OnDownloadUpdateSuccess()")
        } finally {
            // Stopping in finally frees the fixed port even when the wait fails.
            server.stop(0)
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), File(activity.filesDir, "update.apk").readBytes())
        bridge.installUpdate()
        idle()
        // installUpdate is expected to clear the WebView cache as well as start the installer.
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        val install = shadowOf(activity).nextStartedActivity
        // The path segment updates shows that the provider maps the files directory under that
        // name.
        assertEquals("content://com.garvolio.luckylandslots.fileprovider/updates/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun downloadUpdateWithNothingServingFails() {
        // With nothing listening on port 8765 the connection fails, and the page must get the
        // failure callback.
        bridge.downloadUpdate()
        awaitPageCall("window.AndroidShell.OnDownloadUpdateFailed()")
    }

    @Test fun startBrazeSession() {
        bridge.startBrazeSession("user-1")
        assertEquals("user-1", Braze.getInstance(activity).userId)
        // The Braze stub is a process-wide singleton whose lists carry over, so only the last
        // event is checked.
        assertEquals("LLS_APP_SHELL", Braze.getInstance(activity).customEvents.last())
    }

    @Test fun registerPushToken() {
        bridge.registerPushToken()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Idling lets the listener on the Firebase token task run before the stub's stored push
        // token is read.
        idle()
        assertEquals(FirebaseMessaging.getInstance().token.result, Braze.getInstance(activity).pushToken)
    }

    @Test fun cookiePermissionGrantedStartsAttribution() {
        bridge.cookiePermissionGranted()
        assertTrue(AppsFlyerLib.getInstance().started)
    }

    @Test fun sendAppsFlyerEventTakesOnlyAJsonObject() {
        val events = AppsFlyerLib.getInstance().events
        bridge.sendAppsFlyerEvent("purchase", """{"amount":5,"currency":"USD"}""")
        // The JSON number 5 arrives as an Int, which is what the map comparison needs.
        assertEquals("purchase" to mapOf("amount" to 5, "currency" to "USD"), events.last())
        bridge.sendAppsFlyerEvent("empty", "")
        bridge.sendAppsFlyerEvent("array", "[1]")
        // An empty string and a JSON array add no event, so the last entry is still purchase.
        assertEquals("purchase", events.last().first)
    }

    @Test fun setAppsFlyerCustomerUserId() {
        bridge.setAppsFlyerCustomerUserId("customer-7")
        assertEquals("customer-7", AppsFlyerLib.getInstance().userId)
    }

    @Test fun doFacebookLoginAnswersThePage() {
        bridge.doFacebookLogin()
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf("public_profile", "email"), login.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS))
        // receiveResult goes through MainActivity.onActivityResult into the callback manager; the
        // script's three arguments are token, error and a cancelled flag.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_TOKEN, "token-1"))
        assertEquals("window.AndroidShell.OnFacebookLoginResult(\"token-1\", null, false);", shadowOf(webView).lastEvaluatedJavascript)
        bridge.doFacebookLogin()
        // Each further sign-in starts a new intent, which is taken and answered in turn.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals("window.AndroidShell.OnFacebookLoginResult(null, null, true);", shadowOf(webView).lastEvaluatedJavascript)
        bridge.doFacebookLogin()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"))
        assertEquals("window.AndroidShell.OnFacebookLoginResult(null, \"denied\", false);", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test fun rotation() {
        bridge.allowAutoRotation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        bridge.denyAutoRotation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test fun getDeviceModelNamesTheMakerOnce() {
        ShadowBuild.setManufacturer("motorola")
        ShadowBuild.setModel("motorola edge")
        // When the model already starts with the maker, only the model is returned, with its first
        // letter capitalized; otherwise the maker and model are joined with a space.
        assertEquals("Motorola edge", bridge.getDeviceModel())
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 7")
        assertEquals("Google Pixel 7", bridge.getDeviceModel())
    }

    @Test fun quitApp() {
        bridge.quitApp()
        assertTrue(activity.isFinishing)
    }

    @Test fun pageLogWritesSessionAndRecordFilesIntoDownloads() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        pageLog.initializeLogger()
        pageLog.downloadFile(true)
        // Saving before any message is logged writes no file.
        assertEquals(0, downloads.list()!!.size)
        pageLog.logMessage("before\n")
        pageLog.startRecording()
        pageLog.logMessage("during\n")
        pageLog.downloadFile(true)
        pageLog.downloadFile(false)
        // The yyyy-MM-dd_HH-mm timestamp in each name is replaced by T so the names compare
        // whatever the run time.
        val files = downloads.listFiles()!!.associate { it.name.replace(Regex("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d"), "T") to it.readText() }
        // The session file holds every message since initializeLogger; the record file holds only
        // those after startRecording.
        assertEquals(mapOf("Logs_session_T.txt" to "before\nduring\n", "Logs_record_T.txt" to "during\n"), files)
    }
}
