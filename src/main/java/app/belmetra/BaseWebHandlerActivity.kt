/*
 * Hosts a WebView for subclasses that supply a start URL and a map from bridge names to factory
 * classes. onCreate inflates and binds the layout, then sets up the WebView's settings, its
 * clients and its bridges. onPostCreate then loads the start URL, so every bridge is registered
 * before the page runs.
 */
package app.belmetra

import android.os.Bundle
import android.webkit.WebView
import app.core.UrlUtils
import app.web.binding.ActivityWebHandlerBinding
import com.obvono.jinga.prod.R

abstract class BaseWebHandlerActivity: WebViewHostActivity() {
    // Binding
    lateinit var binding: ActivityWebHandlerBinding

    override val webView: WebView
        get() = binding.webView

    abstract fun getStartUrl(): String

    abstract fun getJavascriptBridges(): Map<String, Class<out BridgeFactory>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view is inflated without a parent before it is handed to setContentView. binding
        // must be assigned first, because the webView getter reads it.
        layoutInflater.inflate(R.layout.activity_web_handler, null, false).run {
            binding = ActivityWebHandlerBinding.bind(this)
            setContentView(this)
        }

        val ua = UrlUtils.apiConfig.buildUserAgent(this, webView.settings.userAgentString)
        with(webView.settings) {
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            userAgentString = ua
            useWideViewPort = true
        }
        webView.webChromeClient = ProgressChromeClient(this)
        webView.webViewClient = ErrorWebViewClient(this)

        // Each factory class is created by reflection through its no-argument constructor.
        // Whatever its create returns is exposed to page scripts under the map key.
        getJavascriptBridges().forEach { (exposeAs, js) ->
            val bridge = js.newInstance().create(this)
            webView.addJavascriptInterface(bridge, exposeAs)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        webView.loadUrl(getStartUrl())
    }

    interface BridgeFactory {
        fun create(activity: BaseWebHandlerActivity): Any
    }
}
