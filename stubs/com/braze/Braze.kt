// Stand-in for the Braze engagement SDK, which can't be resolved here: it keeps and logs what it is told, and sends nothing.
package com.braze

import android.content.Context
import android.util.Log

class Braze private constructor() {
    var userId: String? = null
    var pushToken: String? = null
    val customEvents = mutableListOf<String>()

    fun changeUser(userId: String) {
        this.userId = userId
        Log.d(TAG, "user $userId")
    }

    fun logCustomEvent(eventName: String) {
        customEvents.add(eventName)
        Log.d(TAG, "custom event $eventName")
    }

    fun setRegisteredPushToken(token: String) {
        pushToken = token
        Log.d(TAG, "push token $token")
    }

    companion object {
        private const val TAG = "BrazeStub"
        private val instance = Braze()

        @JvmStatic fun getInstance(context: Context) = instance
    }
}
