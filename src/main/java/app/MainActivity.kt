/*
 * Hosts one WebView that starts invisible and loads a page from localhost:8080. Once the page is
 * committed visible, a coroutine is launched on the activity's own main scope with the view, a
 * revealer and the view's identity hash. The activity owns its ViewModelStore and scope itself,
 * and tears both down in onDestroy.
 */
package app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.host.WebContent
import app.host.WebHost
import app.reveal.WebContentRevealer
import app.viewmodel.MainViewModel
import app.webview.RevealWebContent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity(), WebHost {
    private val store = ViewModelStore()
    private val scope = MainScope()
    lateinit var viewModel: MainViewModel
    override lateinit var content: WebContent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model lives in the activity's own store, so it survives until store.clear()
        // runs in onDestroy.
        viewModel = ViewModelProvider.create(store, viewModelFactory { initializer { MainViewModel(application) } })[MainViewModel::class]
        val webView = WebView(this)
        // The view stays hidden until WebContentRevealer.reveal sets it visible.
        webView.visibility = View.INVISIBLE
        webView.webViewClient = object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView, url: String?) {
                scope.launch(block = RevealWebContent(view, WebContentRevealer(this@MainActivity), System.identityHashCode(view)))
            }
        }
        // content is lateinit, so reading WebHost.content before onCreate throws.
        content = WebContent(webView)
        setContentView(webView)
        webView.loadUrl("http://localhost:8080/")
    }

    override fun onDestroy() {
        // Reveal coroutines are cancelled before the view models are cleared.
        scope.cancel()
        store.clear()
        super.onDestroy()
    }
}
