/*
 * Logs WebView resource and HTTP errors through Timber, and shows or hides the activity's progress
 * bar as pages start and finish. A toast appears only when the failing request's URL equals the
 * activity's start URL. Errors from images, scripts or other subresources are therefore logged
 * without interrupting the user.
 */
package app.belmetra

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.view.View
import android.widget.Toast
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature
import com.obvono.jinga.prod.R
import timber.log.Timber

class ErrorWebViewClient(private val activity: BaseWebHandlerActivity) : WebViewClientCompat() {
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat
    ) {
        super.onReceivedError(view, request, error)

        val errMsg = buildString {
            append("errorType=resource method=${request.method} url='${request.url}'")
            // The code and description are appended only when WebViewFeature reports support. On
            // older WebViews the log line carries just the method and the URL.
            if (WebViewFeature.isFeatureSupported("WEB_RESOURCE_ERROR_GET_CODE")) {
                append(" code=${error.errorCode}")
            }
            if (WebViewFeature.isFeatureSupported("WEB_RESOURCE_ERROR_GET_DESCRIPTION")) {
                append(" ${error.description}")
            }
        }
        Timber.e(errMsg)

        // The comparison is exact string equality with getStartUrl(). A URL that differs even by a
        // trailing slash or a query counts as a subresource and gets no toast.
        if (request.url.toString() == activity.getStartUrl()) {
            Toast.makeText(activity, R.string.error_body_general, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Timber.i("onPage=finished url='$url'")
        activity.binding.progressBar.visibility = View.GONE
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Timber.i("onPage=started url='$url'")
        activity.binding.progressBar.visibility = View.VISIBLE
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        Timber.e("errorType=http method=${request.method} url='${request.url}' statusCode=${errorResponse.statusCode} reason='${errorResponse.reasonPhrase}'")

        // Example: a 403 on the start URL shows error_occurred_403, a 404 shows
        // error_occurred_404, and a 500 falls through to error_body_general.
        val strRes = when (errorResponse.statusCode) {
            403 -> R.string.error_occurred_403 // Forbidden
            404 -> R.string.error_occurred_404 // Not Found
            else -> R.string.error_body_general
        }

        if (request.url.toString() == activity.getStartUrl()) {
            Toast.makeText(activity, strRes, Toast.LENGTH_LONG).show()
        }
    }
}
