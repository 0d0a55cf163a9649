/*
 * Mutable holder for the activity's current WebView, so the view can be swapped.
 */
package app.host

import android.webkit.WebView

class WebContent(var webView: WebView)
