/*
 * Links FileViewActivity's progress bar to the WebView's page loads. Each page start shows the bar
 * and each finish hides it, after the default WebViewClient handling has run.
 */
package app.web.activity.file

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obvono.nuaandroid.activities.common.FileViewActivity

/**
 * Shows the progress bar while the document loads.
 */
class FileWebViewClient(private val activity: FileViewActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        activity.progressBar.visibility = View.GONE
    }
}
