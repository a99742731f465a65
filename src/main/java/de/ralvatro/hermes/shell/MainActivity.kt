/*
 * Hosts the shop web app in one WebView and keeps the native splash, error and content layouts in
 * step with its page loads. WebViewClient callbacks share the hasError and isLoaded flags to pick
 * which layout shows, and onResume reloads stale pages and brings the splash back until a load
 * finishes. Page geolocation prompts go through the runtime permission flow. The callback waits in
 * fields until onRequestPermissionsResult answers it. onCreate attaches the clients and JavaScript
 * bridges before its first loadUrl, and saved state carries the URL and last refresh time across
 * recreation.
 */
package de.ralvatro.hermes.shell

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.ralvatro.hermes.shell.shared.WebAppInterface
import java.net.URL
import java.nio.charset.Charset

class MainActivity : AppCompatActivity() {

    /**
     * Set by onPageFinished whether the load failed or not; a stale reload in onResume clears it
     * again.
     */
    private var isLoaded = false
    /**
     * Set only by main-frame errors and cleared at each page start or retry; onPageFinished reads
     * it to choose the error screen or the content.
     */
    private var hasError = false
    /**
     * Wall-clock millis of the last full load; 0 means nothing has loaded yet, and onResume never
     * treats that as stale.
     */
    private var lastUpdated: Long = 0

    private fun showLoadingView(isShow: Boolean) {
        if (isShow) {
            findViewById<LinearLayout>(R.id.content)!!.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.splashLayout)!!.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress)!!.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.content)!!.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.splashLayout)!!.visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress)!!.visibility = View.GONE
        }
    }

    /**
     * Ties the location request to its answer in onRequestPermissionsResult.
     */
    private val REQUEST_FINE_LOCATION = 1

    /**
     * Prompt that is waiting on the system permission dialog; both fields are set when the request
     * is made and read when the answer arrives.
     */
    private var geolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_FINE_LOCATION) {
            // An empty result, as when the dialog is cancelled, counts as denied; the false third
            // argument keeps the choice from being retained for the origin.
            val allow = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            geolocationCallback?.invoke(geolocationOrigin, allow, false)
        }
    }

    inner class GeoWebChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String,
                                                        callback: GeolocationPermissions.Callback) {
            // Grants at once below Android M or when the permission is already held. After an
            // earlier denial, when a rationale would be due, it denies without asking; otherwise
            // it opens the system dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_FINE_LOCATION)

                    geolocationOrigin = origin
                    geolocationCallback = callback
                } else {
                    callback.invoke(origin, false, false)
                }
            } else {
                callback.invoke(origin, true, false)
            }
        }

    }

    /**
     * Calls Pushwoosh.getInstance().registerForPushNotifications() by reflection, so the class is
     * resolved only at run time and Class.forName throws if it is absent; onCreate calls this only
     * when both push flags are set.
     */
    private fun registerNotifications() {
        // Pushwoosh Integration
        val cls = Class.forName("com.pushwoosh.Pushwoosh")
        val getInstanceMethod = cls.getMethod("getInstance")
        val registerForPushNotificationsMethod = cls
            .getMethod("registerForPushNotifications")
        registerForPushNotificationsMethod.invoke(getInstanceMethod.invoke(cls))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ac_main)
        title = String(title.toString().toByteArray(), Charset.forName("utf-8"))

        isLoaded = false
        // Host of the configured shop URL, which onPageStarted treats as one of the app's own; a
        // malformed URL makes URL() throw here.
        val baseHost = URL(getString(R.string.customerShopUrl)).host
        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.webView).settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "Android")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webView).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT,false)
        }
        findViewById<WebView>(R.id.webView).webChromeClient = GeoWebChromeClient()
        findViewById<WebView>(R.id.webView).settings.setGeolocationEnabled(true)
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                hasError = false
                super.onPageStarted(view, url, favicon)
                val host = URL(url).host
                val domains = getString(R.string.domains)
                val availableHosts = domains.split(" ")
                // Own pages hide the toolbar, and any other host shows it so reload and home stay
                // reachable; with "example.com" listed, host "m.example.com" matches through
                // isDomainInList.
                if (availableHosts.contains(host) || baseHost == host || isDomainInList(availableHosts, host)) {
                    findViewById<Toolbar>(R.id.toolbar)!!.visibility = View.GONE
                } else {
                    findViewById<Toolbar>(R.id.toolbar)!!.visibility = View.VISIBLE
                }
            }

            // Substring test: true as soon as any listed entry occurs anywhere in host, e.g.
            // "shop.example.com" contains "example.com".
            private fun isDomainInList(availableHosts: List<String>, host: String): Boolean {
                var result = false
                if (availableHosts.isNotEmpty()) {
                    for (availableHost in availableHosts) {
                        if (host.contains(availableHost)) {
                            result = true
                            break
                        }
                    }
                }
                return result
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A URL starting with "tel" goes to the dialer and returns true to keep it out of
                // the WebView; false lets everything else load in place.
                if (url.startsWith("tel")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No dialer, as on a tablet: the link does nothing.
                    }
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // On a main-frame error the splash stays up with its spinner hidden and the error
                // layout over it; otherwise only the content is left showing.
                if (hasError) {
                    findViewById<RelativeLayout>(R.id.splashLayout)!!.visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progress)!!.visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.errorLayout)!!.visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.splashLayout)!!.visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progress)!!.visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.errorLayout)!!.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.content)!!.visibility = View.VISIBLE
                }
                isLoaded = true
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView,
                                         request: WebResourceRequest,
                                         error: WebResourceError) {
                // Failed subresources such as images leave hasError alone, so only a failed page
                // load brings up the error screen.
                if (request.isForMainFrame) hasError = true
                super.onReceivedError(view, request, error)
            }
        }
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true

        var openNews = false

        // The notification extra is read only when both push flags are on; otherwise openNews
        // stays false and the launch is handled as a normal one.
        if (resources.getBoolean(R.bool.usePushWoosh) && resources.getBoolean(R.bool.useGoogleServices)) {
            registerNotifications()
            openNews = intent.getBooleanExtra(OPEN_NEWS_FLAG, false)
        }

        if (openNews) {
            // Joins with "&", so customerShopUrl must already carry a query string: "...?a=1"
            // becomes "...?a=1&openNews=true".
            findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl) + "&" + OPEN_NEWS_FLAG + "=true")
            lastUpdated = System.currentTimeMillis()
        } else {
            // A fresh start loads the shop. On recreation, the saved URL is loaded only if the
            // WebView is not already on it, and the saved refresh time is restored with it.
            if (savedInstanceState == null) {
                findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
                lastUpdated = System.currentTimeMillis()
            } else if (findViewById<WebView>(R.id.webView).url != savedInstanceState.getString("url")) {
                findViewById<WebView>(R.id.webView).loadUrl(savedInstanceState.getString("url"))
                lastUpdated = savedInstanceState.getLong("LAST_UPDATED")
            }
        }

        // Exposes this activity to page scripts as shell_jdskfndhs, which is how they reach
        // share().
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "shell_jdskfndhs")

        findViewById<Toolbar>(R.id.toolbar)!!.inflateMenu(R.menu.ac_main)
        findViewById<Toolbar>(R.id.toolbar)!!.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_reload -> {
                    findViewById<WebView>(R.id.webView).reload()
                    true
                }
                R.id.action_home -> {
                    findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
                    true
                }
                else -> false
            }
        }

        // Clearing hasError and restoring the splash and spinner before the reload lets
        // onPageFinished reveal the content if the retry succeeds.
        findViewById<Button>(R.id.retryButton)!!.setOnClickListener {
            hasError = false
            findViewById<RelativeLayout>(R.id.errorLayout)!!.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.splashLayout)!!.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress)!!.visibility = View.VISIBLE
            findViewById<WebView>(R.id.webView).reload()
        }
    }

    override fun onBackPressed() {
        // Walks back through the WebView history first and leaves the activity only when no
        // history is left.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView)!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones onCreate reads back on recreation.
        outState.putString("url", findViewById<WebView>(R.id.webView)!!.url)
        outState.putLong("LAST_UPDATED", lastUpdated)
    }

    override fun onResume() {
        super.onResume()
        // Reloads once more than 300000 ms has passed since the last load: coming back after six
        // minutes gives 360000 > 300000, so the page reloads and the clock restarts.
        if (lastUpdated != 0L && System.currentTimeMillis() - lastUpdated > 300000) {
            isLoaded = false
            findViewById<WebView>(R.id.webView).reload()
            lastUpdated = System.currentTimeMillis()
        }
        if (!isLoaded) {
            showLoadingView(true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    @JavascriptInterface
    fun share(message: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    companion object {
        /**
         * Serves as the intent extra key that NotificationService sets and as the query parameter
         * name that onCreate appends.
         */
        const val OPEN_NEWS_FLAG = "openNews"
    }
}
