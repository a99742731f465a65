// Stand-in for the Pushwoosh SDK (not served in this version): the push server can't be had,
// so registration only logs that it was asked for.
package com.pushwoosh

import android.util.Log

class Pushwoosh private constructor() {

    fun registerForPushNotifications() {
        Log.i(TAG, "registerForPushNotifications: registration asked for")
    }

    companion object {
        const val TAG = "Pushwoosh"
        private val instance = Pushwoosh()

        @JvmStatic
        fun getInstance() = instance
    }
}
