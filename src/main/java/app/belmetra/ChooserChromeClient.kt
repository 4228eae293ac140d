package app.belmetra

import android.net.Uri
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.browser.BrowserLauncher
import app.core.UrlUtils
import com.obvono.jinga.prod.R

class ChooserChromeClient(
    private val activity: HostedAppActivity
) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // handle external links
        val result = view.hitTestResult
        result.extra?.also {
            BrowserLauncher.openUrl(view.context, it)
        }
        return false // no new window is created
    }

    /**
     * Allows to open the FileChooserFragment from within the WebView.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val rationale = activity.getString(R.string.rationale_camera_file)

        activity.webFileChooserFragment.openFileChooser(filePathCallback, rationale)
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        UrlUtils.pressConsoleMessage(consoleMessage)
        return true
    }
}
