/*
 * Builds and posts a system notification for one Pushwoosh message, and tapping it reopens
 * MainActivity with the open-news extra set. showNotification builds the tap intent and wraps it
 * in a PendingIntent. It then configures the builder and, on Oreo and later, registers the channel
 * before it posts.
 */
package de.ralvatro.hermes.shell

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.pushwoosh.notification.PushMessage

class NotificationService {

    /**
     * The builder and the channel created on Oreo and later share this one ID.
     */
    val CHANNEL_ID = "FirebaseNotification"


    /**
     * Create and return intent that will be opened after notification tap.
     */
    private fun createNewsIntent(pushMessage: PushMessage?, context: Context): Intent {
        return Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            // A null message is stored as the string "null", because toString on a null receiver
            // returns that.
            putExtra("PUSH_RECEIVE_EVENT", pushMessage?.toJson().toString())
            putExtra(MainActivity.OPEN_NEWS_FLAG, true)
        }
    }

    /**
     * Show notification.
     */
    fun showNotification(pushMessage: PushMessage, context: Context) {
        val notificationIntent = createNewsIntent(pushMessage, context)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Request code 0 is reused for every notification, so UPDATE_CURRENT swaps in the newest
        // extras and ONE_SHOT lets the tap fire only once.
        val pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(pushMessage.header)
                .setContentText(pushMessage.message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel takes its name from the header of the message being shown.
            val channel = NotificationChannel(CHANNEL_ID,
                    pushMessage.header,
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
            notificationBuilder.setChannelId(CHANNEL_ID)
        }

        // With the fixed ID 0, each new notification replaces the one still on screen.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
}
