/*
 * Logs console messages through UrlUtils. Keeps the activity's progress bar visible while loading
 * progress is below 100 and hides it at 100.
 */
package app.belmetra

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.view.View
import app.core.UrlUtils

class ProgressChromeClient(
    private val activity: BaseWebHandlerActivity
) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        UrlUtils.logConsoleMessage(consoleMessage)
        return true
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Only exactly 100 hides the bar, so a value of 99 leaves it visible.
        activity.binding.progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
    }
}
