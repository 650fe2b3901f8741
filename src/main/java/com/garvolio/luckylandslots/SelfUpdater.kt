/*
 * Fetches an APK from a URL on a new background thread into one fixed file in the app's private
 * files directory, then reports through one of two callbacks. installApk later opens that same
 * file with the system package installer through a FileProvider content URI, so it relies on an
 * earlier download having finished. The two methods share only the file path.
 */
package com.garvolio.luckylandslots

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/** Downloads the update APK into the app's own storage and hands it to the system installer. */
class SelfUpdater(private val activity: AppCompatActivity) {
    /**
     * Every download overwrites this same file.
     */
    private val apkFile = File(activity.filesDir, "update.apk")

    fun downloadApk(url: String, onSuccess: () -> Unit, onFail: () -> Unit) {
        thread {
            try {
                URL(url).openStream().use { input -> apkFile.outputStream().use { input.copyTo(it) } }
                // Both callbacks run on the worker thread, not the main thread, so a caller that
                // touches views must post back itself.
                onSuccess()
            } catch (e: IOException) {
                Log.e("UPDATE", "Could not download $url", e)
                onFail()
            }
        }
    }

    fun installApk() {
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apkFile)
        // The read grant lets the installer open a file it could not otherwise reach in private
        // storage.
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
