/*
 * Makes a WebView visible and logs the trigger together with the view's identity hash.
 */
package app.reveal

import android.app.Activity
import android.util.Log
import android.view.View
import android.webkit.WebView

class WebContentRevealer(val owner: Activity) {
    fun reveal(webView: WebView, trigger: String) {
        webView.visibility = View.VISIBLE
        Log.i("webTrace", "revealWebContent trigger=$trigger hash=${System.identityHashCode(webView)}")
    }
}
