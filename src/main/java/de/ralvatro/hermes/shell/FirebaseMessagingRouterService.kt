/*
 * Receives every Firebase Cloud Messaging message sent to the app and passes on only those the
 * Pushwoosh helper recognizes; all others are dropped without any action.
 */
package de.ralvatro.hermes.shell

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pushwoosh.firebase.PushwooshFcmHelper

class FirebaseMessagingRouterService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only Pushwoosh messages are handled.
        if (PushwooshFcmHelper.isPushwooshMessage(remoteMessage)) {
            PushwooshFcmHelper.onMessageReceived(this, remoteMessage)
        }
    }
}
