/*
 * Answers the WebView's chrome callbacks for the hosted-app screen. A request for a new window
 * gets an unshown WebView that passes every URL it is asked to load to BrowserLauncher. A file
 * chooser request goes to the activity's FileChooserFragment together with a camera rationale
 * string. Console messages are logged through UrlUtils.
 */
package app.belmetra

import android.net.Uri
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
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
        // handle external links: a window that is never shown receives the requested URL
        val window = WebView(view.context)
        // Because this override always returns true, the hidden window never loads anything
        // itself, and each navigation it receives opens through BrowserLauncher.
        window.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(target: WebView, url: String): Boolean {
                BrowserLauncher.openUrl(view.context, url)
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = window
        // Sending the message hands the hidden window back to the WebView that requested it.
        // Returning true tells that WebView a window was supplied.
        resultMsg.sendToTarget()
        return true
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

        // Returning true means the fragment now holds filePathCallback and must complete it,
        // including when the user cancels, or later chooser requests are blocked.
        activity.webFileChooserFragment.openFileChooser(filePathCallback, rationale)
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        UrlUtils.logConsoleMessage(consoleMessage)
        return true
    }
}
