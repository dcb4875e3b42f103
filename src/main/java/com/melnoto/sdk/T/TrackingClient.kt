/*
 * Holds one JavaScript-enabled WebView per session for the trackers' js snippets. WebView must be
 * created and called on the main thread.
 */
package com.melnoto.sdk.T

import android.content.Context
import android.webkit.WebView

/**
 * Fires trackers for a session: URLs through HttpExecutor with [context], scripts in its own WebView.
 */
class TrackingClient(val context: Context) {

    val webView = WebView(context).apply { settings.javaScriptEnabled = true }

    fun executeJavascript(js: String?) {
        webView.evaluateJavascript(js!!, null)
    }
}
