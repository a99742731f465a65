// Stand-in for the Pushwoosh SDK (not served in this version): hands an FCM message that carries
// the MARKER data key, as a PushMessage, to the NotificationServiceExtension that the app's
// manifest names in its application meta-data.
package com.pushwoosh.firebase

import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.messaging.RemoteMessage
import com.pushwoosh.notification.NotificationServiceExtension
import com.pushwoosh.notification.PushMessage

object PushwooshFcmHelper {

    const val MARKER = "pushwoosh"

    @JvmStatic
    fun isPushwooshMessage(remoteMessage: RemoteMessage) = remoteMessage.data.containsKey(MARKER)

    @JvmStatic
    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        val extension = Class.forName(metaData.getString(NotificationServiceExtension::class.java.name))
            .getDeclaredConstructor().newInstance() as NotificationServiceExtension
        extension.applicationContext = context.applicationContext
        extension.handleMessage(PushMessage(remoteMessage.data))
    }
}
