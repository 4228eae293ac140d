/*
 * Routes the host activity's WebView events: resource and HTTP errors are logged, SSL errors raise
 * a dialog, and mail, phone, communications and disallowed links are kept out of the WebView.
 * After each finished page it also takes any pending redirect stored in UrlLimiterHolder and
 * reopens it with the matching hosted session's authentication provider. The host supplies the
 * context, strings, WebView and URL limiter used throughout.
 */
package app.belmetra

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature

import app.location.NuaLocation
import app.session.HostedSessionRegistry
import app.session.UrlLimiterHolder
import app.session.UrlOpener
import app.browser.BrowserLauncher
import app.mail.createMailIntent
import app.mail.isMailto

import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.NuaCommunicationsActivity

import timber.log.Timber

class AppWebViewClient(val host: HostedAppActivity) : WebViewClientCompat() {

    /**
     * Builds one log line per failed resource. Code and description are appended only when the
     * WebView build reports support for reading them, because the compat error getters depend on
     * those features.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
        super.onReceivedError(view, request, error)

        val errorStringBuilder = StringBuilder()
        errorStringBuilder.append("errorType=resource method=${request.method} url='${request.url}'")

        if (WebViewFeature.isFeatureSupported("WEB_RESOURCE_ERROR_GET_CODE")) {
            errorStringBuilder.append(" code=${error.errorCode}")
        }

        if (WebViewFeature.isFeatureSupported("WEB_RESOURCE_ERROR_GET_DESCRIPTION")) {
            errorStringBuilder.append(" ${error.description}")
        }

        Timber.e(errorStringBuilder.toString())
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        Timber.i("onPage=finished url= %s", url)

        val context = view.context
        val limiter = UrlLimiterHolder
        // A pending redirect lives in the shared UrlLimiterHolder. When none is set, nothing more
        // happens on page finish.
        val redirectURL = limiter.url ?: return

        val urlStr = redirectURL.toString()
        val location = NuaLocation(urlStr)
        // If no hosted session matches the redirect's location, the method returns before the URL
        // is cleared, so the same redirect is tried again after the next finished page.
        val menuItemSession = HostedSessionRegistry.getInstance()
            .findSession(location) ?: return
        val authToken = menuItemSession.menuItem.authenticationCodeProvider!!

        // The URL is cleared only after opening, which consumes the redirect once. The limiter
        // stored next to it is handed to the opener along with it.
        UrlOpener(context, true, authToken, false).openUrlWithAuth(location.url, limiter.urlLimiter)
        limiter.url = null
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        Timber.i("onPage=started url=%s", url)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        val errorStringBuilder = StringBuilder()
        errorStringBuilder.append("errorType=http method=${request.method} url='${request.url}' statusCode=${errorResponse.statusCode} reason='${errorResponse.reasonPhrase}'")

        Timber.e(errorStringBuilder.toString())
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

        // The dialog offers only the cancel button, whose SslDecisionListener in mode 1 calls
        // handler.cancel() when tapped. Primary errors other than the four listed keep the generic
        // message.
        val alertBuilder = AlertDialog.Builder(host.webView.context)
        var errorMessage = host.getString(R.string.ssl_error_message)

        when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> errorMessage = host.getString(R.string.ssl_error_not_yet_valid)
            SslError.SSL_EXPIRED -> errorMessage = host.getString(R.string.ssl_error_expired)
            SslError.SSL_IDMISMATCH -> errorMessage = host.getString(R.string.ssl_error_mismatch)
            SslError.SSL_UNTRUSTED -> errorMessage = host.getString(R.string.ssl_error_untrusted)
        }

        // title and message of the dialog
        alertBuilder.setTitle(host.getString(R.string.ssl_error_title))
        alertBuilder.setMessage(errorMessage)
        alertBuilder.setNegativeButton(host.getString(R.string.cancel),
                SslDecisionListener(1, handler))

        val dialog: Dialog = alertBuilder.create()
        dialog.show()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Branches are tried in order, so mailto, tel and communications links are handled before
        // the host's URL limiter is consulted. Returning true means the WebView does not load the
        // URL itself, and only allowed URLs reach the default handling.
        return when {
            url.isMailto() -> {
                val intent = createMailIntent(url)
                val context: Context = host
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.error_body_general, Toast.LENGTH_LONG).show()
                }
                true
            }
            url.startsWith("tel:") -> {
                val context: Context = host
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(url)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.phone_dialer_not_available, Toast.LENGTH_LONG).show()
                }
                // The page reloads after a tel: link whether or not a dialer was found. For
                // example, tel:+123 opens ACTION_DIAL with that number filled in and returns true.
                view.reload()
                true
            }
            NuaCommunicationsActivity.canHandleUrl(host, url) -> {
                host.startActivity(NuaCommunicationsActivity.createIntent(host, url))
                true
            }
            !host.urlLimiter.isAllowed(url) -> {
                BrowserLauncher.openUrl(host, url)
                true
            }
            else -> {
                super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

}
