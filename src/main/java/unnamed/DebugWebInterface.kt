/*
 * Collects log lines sent from the page into two buffers: one for the whole session and one for
 * the span between startRecording and stopRecording. downloadFile writes one of the buffers to a
 * text file in the public Downloads directory. stopRecording also clears the recorded buffer, so a
 * recording must be saved with downloadFile(false) before it is stopped.
 */
package unnamed

import android.os.Environment
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DebugWebInterface {
    /**
     * Every line logged since the last initializeLogger.
     */
    private val sessionLogs = StringBuilder()
    /**
     * Only the lines logged while isRecording is true.
     */
    private val recordedLogs = StringBuilder()
    private var isRecording = false

    @JavascriptInterface
    fun initializeLogger() {
        isRecording = false
        sessionLogs.clear()
        recordedLogs.clear()
    }

    @JavascriptInterface
    fun startRecording() {
        isRecording = true
        recordedLogs.clear()
    }

    @JavascriptInterface
    fun stopRecording() {
        isRecording = false
        recordedLogs.clear()
    }

    @JavascriptInterface
    fun logMessage(logLine: String) {
        // Lines are appended with no separator, so the caller must include its own line breaks.
        sessionLogs.append(logLine)

        if (isRecording) {
            recordedLogs.append(logLine)
        }
    }

    @JavascriptInterface
    fun downloadFile(saveWholeSession: Boolean) {
        val timeStamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(Date())
        val fileType = if (saveWholeSession) "session_" else "record_"
        val fileName = "Logs_" + fileType + timeStamp + ".txt"
        val contentToWrite = if (saveWholeSession) sessionLogs.toString() else recordedLogs.toString()
        // An empty buffer writes no file at all.
        if (contentToWrite.isEmpty()) return
        // The timestamp has minute precision, and FileOutputStream overwrites an existing file.
        // Two saves of the same kind within one minute therefore leave only the later file.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
        try {
            FileOutputStream(file).use { stream ->
                stream.write(contentToWrite.toByteArray())
                stream.flush()
            }
        } catch (e: IOException) { Log.e("Logger", "Failed to save log file", e) }
    }
}
