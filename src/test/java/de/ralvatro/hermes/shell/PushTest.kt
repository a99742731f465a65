/*
 * Robolectric tests for the push path: launching registers for pushes, the manifest's FCM service
 * notifies only messages that carry the Pushwoosh marker, and tapping the notification opens the
 * news page. receive() builds the router service and feeds it a RemoteMessage; the Pushwoosh
 * classes here are stubs, so registration shows up only as a log line.
 */
package de.ralvatro.hermes.shell

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.pushwoosh.Pushwoosh
import com.pushwoosh.firebase.PushwooshFcmHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * The flag is appended with &, so the shop URL must already carry a query string.
     */
    private val newsUrl get() = "$shopUrl&openNews=true"

    /** Hands an FCM message with [data] to the manifest's messaging service; returns the notifications. */
    private fun receive(data: Map<String, String>): List<Notification> {
        val service = Robolectric.buildService(FirebaseMessagingRouterService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("shop@fcm").setData(data).build())
        val app = RuntimeEnvironment.getApplication()
        // The shadow keeps every notification posted during the test, so a later call also returns
        // the earlier ones.
        return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    }

    @Test
    fun startRegistersForPushesAndOpensNewsOnRequest() {
        val news = launch(launcherIntent().putExtra(MainActivity.OPEN_NEWS_FLAG, true)).get()
        assertTrue(ShadowLog.getLogsForTag(Pushwoosh.TAG).any { "registerForPushNotifications" in it.msg })
        assertEquals(newsUrl, shadowOf(news.web()).lastLoadedUrl)
    }

    @Test
    fun onlyPushwooshMessagesAreNotified() {
        val app = RuntimeEnvironment.getApplication()
        val fcm = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        assertEquals(FirebaseMessagingRouterService::class.java.name, app.packageManager.resolveService(fcm, 0)!!.serviceInfo.name)
        // Without the marker nothing is posted, so the next call's total of one is that message
        // alone.
        assertEquals(0, receive(mapOf("header" to "Hi", "message" to "Pizza")).size)
        assertEquals(1, receive(mapOf(PushwooshFcmHelper.MARKER to "1", "header" to "Hi", "message" to "Pizza")).size)
    }

    @Test
    fun notificationShowsThePushAndOpensTheNews() {
        val notification = receive(mapOf(PushwooshFcmHelper.MARKER to "1", "header" to "Hi", "message" to "Pizza")).single()
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pizza", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("FirebaseNotification", notification.channelId)

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap intent carries the push data as JSON under PUSH_RECEIVE_EVENT, and launching
        // with it must open the news URL.
        assertEquals("Pizza", JSONObject(tap.getStringExtra("PUSH_RECEIVE_EVENT")!!).getString("message"))
        assertEquals(newsUrl, shadowOf(launch(tap).get().web()).lastLoadedUrl)
    }
}
