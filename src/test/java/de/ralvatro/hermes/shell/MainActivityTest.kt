/*
 * Robolectric tests that drive MainActivity through the clients it installs on its WebView, since
 * nothing really loads here: each test calls onPageStarted, onPageFinished, onReceivedError or
 * shouldOverrideUrlLoading by hand, then reads view visibilities and the shadow WebView's
 * counters. The top-level helpers launch the activity from the manifest's launcher intent and read
 * its views, and PushTest uses them too. Tests that need their own lifecycle (save, recreate,
 * pause, several launches) build a controller with launch() instead of using the lazy shared
 * activity.
 */
package de.ralvatro.hermes.shell

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import de.ralvatro.hermes.shell.shared.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * A getter, so each read fetches the string resource from the current test application rather than
 * keeping a value.
 */
val shopUrl: String get() = RuntimeEnvironment.getApplication().getString(R.string.customerShopUrl)

/** The intent the launcher sends, as the manifest declares it. */
fun launcherIntent(): Intent = RuntimeEnvironment.getApplication().run { packageManager.getLaunchIntentForPackage(packageName)!! }

/**
 * setup() runs the activity through create, start, resume and visible, so callers get it already
 * loading; the default intent carries no extras.
 */
fun launch(intent: Intent = launcherIntent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.web(): WebView = findViewById<WebView>(R.id.webView)!!

fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Lazy, so a test that only builds its own controllers never launches this one; JUnit makes a
     * new test instance per test, so each test gets a fresh activity.
     */
    private val activity by lazy { launch().get() }
    private val web by lazy { shadowOf(activity.web()) }

    @Test
    fun launcherStartsMainActivityLoadingTheShopUntilThePageFinishes() {
        assertEquals(MainActivity::class.java.name, launcherIntent().component!!.className)
        assertEquals(shopUrl, web.lastLoadedUrl)
        assertTrue(activity.web().settings.javaScriptEnabled && activity.web().settings.domStorageEnabled)
        assertEquals(View.GONE, activity.visibility(R.id.content))
        assertEquals(View.VISIBLE, activity.visibility(R.id.progress))

        // Calling the client directly is how a page finishes here, since Robolectric's WebView
        // loads nothing.
        web.webViewClient.onPageFinished(activity.web(), shopUrl)
        assertEquals(View.VISIBLE, activity.visibility(R.id.content))
        assertEquals(View.GONE, activity.visibility(R.id.splashLayout))
        assertEquals(View.GONE, activity.visibility(R.id.progress))
    }

    @Test
    fun toolbarShowsOnForeignHostsOnly() {
        // Each pass first starts a foreign page so the toolbar is visible, then checks that the
        // listed URL hides it again; without that reset, a GONE left from the previous pass would
        // go unchecked. The URL is the assertion message, so a failure names it.
        for (url in listOf(shopUrl, "https://payment.example.org/pay", "https://secure.cdn.example.net/")) {
            web.webViewClient.onPageStarted(activity.web(), "https://www.example.net/", null)
            assertEquals(View.VISIBLE, activity.visibility(R.id.toolbar))
            web.webViewClient.onPageStarted(activity.web(), url, null)
            assertEquals(url, View.GONE, activity.visibility(R.id.toolbar))
        }
    }

    @Test
    fun menuReloadsAndGoesHome() {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.performIdentifierAction(R.id.action_reload, 0))
        assertEquals(1, web.reloadInvocations)
        // Loading another page first makes the later lastLoadedUrl check prove that home loaded
        // the shop again.
        activity.web().loadUrl("https://www.example.net/")
        assertTrue(menu.performIdentifierAction(R.id.action_home, 0))
        assertEquals(shopUrl, web.lastLoadedUrl)
    }

    @Test
    fun telLinksOpenTheDialerOtherLinksStay() {
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "tel:+49301234"))
        // nextStartedActivity removes the intent from the queue, so the null check after the https
        // link proves that link started nothing.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+49301234"), dial.data)
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "https://www.example.net/"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // With this set, starting an activity that nothing resolves throws;
        // shouldOverrideUrlLoading must still return true, so the tel link is never handed to the
        // WebView.
        shadowOf(activity.application).checkActivities(true) // no dialer, as on a tablet
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.web(), "tel:+49301234"))
    }

    @Test
    fun loadErrorShowsRetryWhichReloads() {
        // A dynamic proxy implements the request interface: getUrl gives the shop URL,
        // isForMainFrame gives mainFrame, and every other method answers false.
        fun request(mainFrame: Boolean) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "getUrl") Uri.parse(shopUrl) else method.name == "isForMainFrame" && mainFrame } as WebResourceRequest
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // The error comes before the finish, as in a failed load; the finish must then leave the
        // error and splash in place rather than reveal the content.
        web.webViewClient.onReceivedError(activity.web(), request(mainFrame = true), error)
        web.webViewClient.onPageFinished(activity.web(), shopUrl)
        assertEquals(View.VISIBLE, activity.visibility(R.id.errorLayout))
        assertEquals(View.VISIBLE, activity.visibility(R.id.splashLayout))
        assertEquals(View.GONE, activity.visibility(R.id.content))

        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, activity.visibility(R.id.errorLayout))
        assertEquals(View.VISIBLE, activity.visibility(R.id.progress))
        assertEquals(1, web.reloadInvocations)

        // An error outside the main frame is ignored, so the next finish shows the content.
        web.webViewClient.onReceivedError(activity.web(), request(mainFrame = false), error) // an image, say
        web.webViewClient.onPageFinished(activity.web(), shopUrl)
        assertEquals(View.GONE, activity.visibility(R.id.errorLayout))
        assertEquals(View.VISIBLE, activity.visibility(R.id.content))
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityLoadsTheSavedUrl() {
        val controller = launch()
        controller.get().web().loadUrl("https://shop.example.com/cart")
        val saved = Bundle().also { controller.saveInstanceState(it) }
        assertTrue(saved.getLong("LAST_UPDATED") > 0)
        // recreate destroys the activity and builds a new one from the saved state, which must
        // load the cart URL rather than the shop.
        controller.recreate()
        assertEquals("https://shop.example.com/cart", shadowOf(controller.get().web()).lastLoadedUrl)
    }

    @Test
    fun resumeReloadsOnlyAPageOlderThanFiveMinutes() {
        val controller = launch()
        shadowOf(controller.get().web()).webViewClient.onPageFinished(controller.get().web(), shopUrl)
        // Pausing and resuming at once is far under five minutes, so there is no reload and the
        // content stays visible.
        controller.pause().resume()
        assertEquals(0, shadowOf(controller.get().web()).reloadInvocations)
        assertEquals(View.VISIBLE, controller.get().visibility(R.id.content))

        val saved = Bundle().apply {
            putString("url", shopUrl)
            // 301000 ms is five minutes and one second, just past 300000 ms; the keys url and
            // LAST_UPDATED must match the ones MainActivity saves.
            putLong("LAST_UPDATED", System.currentTimeMillis() - 301000)
        }
        // setup(saved) passes the bundle in as restored state, so the activity sees a page saved
        // too long ago, reloads it once and shows the splash again.
        val old = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup(saved).get()
        assertEquals(1, shadowOf(old.web()).reloadInvocations)
        assertEquals(View.VISIBLE, old.visibility(R.id.splashLayout))
    }

    @Test
    fun geolocationPromptGetsThePermissionAnswer() {
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += allow; assertEquals("https://shop.example.com", origin) }
        // Each result gets a fresh activity, so the first two answers come from the permission
        // request: granted gives true, denied false. Request code 1 must be the code the activity
        // uses.
        for (result in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            val asking = launch().get()
            shadowOf(asking.web()).webChromeClient.onGeolocationPermissionsShowPrompt("https://shop.example.com", callback)
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).lastRequestedPermission.requestedPermissions.single())
            asking.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(result))
        }
        // On the shared activity, with the rationale flag set and no grant, the prompt must answer
        // false without any result call; once granted, it must answer true without asking.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://shop.example.com", callback)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        web.webChromeClient.onGeolocationPermissionsShowPrompt("https://shop.example.com", callback)
        assertEquals(listOf(true, false, false, true), answers)
    }

    @Test
    fun javascriptInterfacesShareAndAndroid() {
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)
        // The activity itself is registered under this name, so page scripts can reach share,
        // which must start a plain-text ACTION_SEND.
        assertSame(activity, web.getJavascriptInterface("shell_jdskfndhs"))
        activity.share("Pizza for two")
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Pizza for two", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
