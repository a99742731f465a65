// Stand-in for the Pushwoosh SDK (not served in this version): a push message made from the FCM
// message's data.
package com.pushwoosh.notification

import org.json.JSONObject

class PushMessage(private val data: Map<String, String>) {

    val header: String?
        get() = data["header"]

    val message: String?
        get() = data["message"]

    fun toJson() = JSONObject(data)
}
