// Stand-in for the Pushwoosh SDK (not served in this version): the app's subclass, named in the
// manifest's meta-data, gets each push message from PushwooshFcmHelper.
package com.pushwoosh.notification

import android.content.Context

abstract class NotificationServiceExtension {

    var applicationContext: Context? = null

    protected open fun onMessageReceived(message: PushMessage?) = false

    /**
     * A false result shows nothing in this stub, unlike Pushwoosh, which then posts the
     * notification itself.
     */
    internal fun handleMessage(message: PushMessage) = onMessageReceived(message)
}
