/*
 * For each message Pushwoosh passes in, it builds a new NotificationService and posts a
 * notification; a null message or context throws through !!.
 */
package de.ralvatro.hermes.shell

import com.pushwoosh.notification.NotificationServiceExtension
import com.pushwoosh.notification.PushMessage

class PushwooshNotificationServiceExtension : NotificationServiceExtension() {

    override fun onMessageReceived(message: PushMessage?): Boolean{
        val notificationService = NotificationService()
        notificationService.showNotification(message!!, applicationContext!!)
        return true
    }
}
