// Stand-in for the AppsFlyer attribution SDK, which can't be resolved here: it keeps and logs what it is told, and sends nothing.
package com.appsflyer

import android.content.Context
import android.util.Log

class AppsFlyerLib private constructor() {
    var started = false
    var userId: String? = null
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    fun start(context: Context) {
        started = true
        Log.d(TAG, "started")
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any?>) {
        events.add(eventName to eventValues)
        Log.d(TAG, "event $eventName $eventValues")
    }

    fun setCustomerUserId(id: String) {
        userId = id
        Log.d(TAG, "customer user id $id")
    }

    companion object {
        private const val TAG = "AppsFlyerStub"
        private val instance = AppsFlyerLib()

        @JvmStatic fun getInstance() = instance
    }
}
