/*
 * Reveals a WebView's content 800 ms after being invoked, as a suspend function object taking a
 * CoroutineScope, but only if that WebView is still the host's current one.
 */
package app.webview

import android.util.Log
import android.webkit.WebView
import app.host.WebHost
import app.reveal.WebContentRevealer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class RevealWebContent(
    private val webView: WebView,
    private val revealer: WebContentRevealer,
    private val traceHash: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(800)
        // The revealer's owner must be a WebHost or the cast throws; the identity check below
        // detects a replaced page.
        val currentWebView = (revealer.owner as WebHost).content.webView
        // The page may have been replaced while waiting
        if (webView !== currentWebView) {
            val currentHash = System.identityHashCode(currentWebView)
            Log.i(
                "webTrace",
                "revealWebContent skip stale trigger=page_commit_visible hash=$traceHash currentHash=$currentHash"
            )
            return
        }
        revealer.reveal(webView, "page_commit_visible_delayed")
    }
}
