package de.ralvatro.hermes.shell.shared

import android.content.Context

/**
 * Object that MainActivity adds to its WebView as the `Android` JavaScript interface.
 */
class WebAppInterface(val context: Context)
