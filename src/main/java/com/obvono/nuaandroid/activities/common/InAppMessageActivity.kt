package com.obvono.nuaandroid.activities.common

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.core.UrlUtils
import app.session.JavascriptBridge
import com.obvono.jinga.prod.R

/**
 * Shows a message from the site: its html on its background colour, its onLoad script run once the
 * page has loaded, and the page's messages handled like the site's.
 */
class InAppMessageActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app_message)

        val onLoad = intent.getStringExtra("onLoad")
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(Color.parseColor(intent.getStringExtra("backgroundColour")))
        webView.addJavascriptInterface(JavascriptBridge(applicationContext, this), "nua")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (onLoad != null) view.evaluateJavascript(onLoad, null)
            }
        }
        webView.loadDataWithBaseURL(UrlUtils.baseUrl, intent.getStringExtra("html") ?: "", "text/html", "UTF-8", null)
    }
}
