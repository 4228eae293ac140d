package app.turbo

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.test.espresso.idling.net.UriIdlingResource
import com.basecamp.turbolinks.TurbolinksSession
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.HttpMetric
import java.net.HttpURLConnection.HTTP_OK
import timber.log.Timber

public class TurboVisitor(
  context: Context,
  debugName: String,
  tracker: FirebasePerformance?
) : TurbolinksSession(context) {

  // Without a tracker, no requests are created.
  val requestTracker: FirebasePerformance? = tracker
  val idlingResource = UriIdlingResource(debugName, 500L)
  var activeRequest: HttpMetric? = null

  inner class TurboWebViewClient(val delegate: WebViewClient) : WebViewClientCompat() {
    var request: HttpMetric? = null
    var lastUrl: String? = null

    /**
     * Ends any pending request before dropping it. Resetting lastUrl stops later errors for that
     * URL from matching.
     */
    fun clearState() {
      request?.stop()
      request = null
      lastUrl = null
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      super.onPageStarted(view, url, favicon)
      Timber.d("onPage=started url='$url'")

      // A page that starts again before finishing has its old request ended here before it is
      // replaced.
      clearState()

      // Create and start a request for this URL.
      request = if (requestTracker != null) {
        requestTracker.newHttpMetric(url, "GET").also { it.start() }
      } else {
        null
      }
      // Error callbacks compare against this to tell main page failures from subresource ones.
      lastUrl = url
      delegate.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
      super.onPageFinished(view, url)
      Timber.d("onPage=finished url='$url'")

      // The status must be set before clearState ends the request.
      request?.setHttpResponseCode(HTTP_OK)
      request?.setResponseContentType("text/html")
      clearState()

      delegate.onPageFinished(view, url)
    }

    override fun onReceivedHttpError(
      view: WebView,
      request: WebResourceRequest,
      response: WebResourceResponse
    ) {
      val currentVersion = Build.VERSION.SDK_INT

      // WebResourceRequest.getUrl and WebResourceResponse.getStatusCode need API 21.
      if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
        Timber.d("onPage=httpError code=${response.statusCode} url='${request.url}' description='${response.reasonPhrase}'")

        // If the page request that failed was the main page, stop our request, then pass along
        // the failed request.
        if (lastUrl == request.url.toString()) {
          this.request?.setHttpResponseCode(response.statusCode)
          clearState()
        }
      }

      when {
        // If we're API 23 and up, just defer to the client.
        currentVersion >= Build.VERSION_CODES.M -> {
          delegate.onReceivedHttpError(view, request, response)
        }
        // Else, fallback on our own interop method.
        currentVersion >= Build.VERSION_CODES.LOLLIPOP -> {
          // On API 21 and 22 the delegate is not called, so only main frame errors are reported.
          if (request.isForMainFrame) {
            onMainFrameError()
            listener.onHttpError(response.statusCode)
          }
        }
      }
    }

    override fun onReceivedError(
      view: WebView?,
      errorCode: Int,
      description: String?,
      failingUrl: String?
    ) {
      super.onReceivedError(view, errorCode, description, failingUrl)

      Timber.d("onPage=error code=$errorCode url='$failingUrl' description='$description'")

      if (lastUrl == failingUrl) {
        // Offset the WebView error code so it is reported as a status code.
        request?.setHttpResponseCode(499 + errorCode)
        clearState()
      }

      // The delegate is called even when the URL does not match the page.
      delegate.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        delegate.shouldOverrideUrlLoading(view, url)

  }

  fun clearRequest() {
    activeRequest?.stop()
    activeRequest = null
  }

  @JavascriptInterface
  override fun visitStarted(
    visitIdentifier: String,
    isNewVisit: Boolean
  ) {
    Timber.d("visit=started id=${visitIdentifier.take(8)} url='$location'")

    // Ends the previous visit's request before the new one replaces it.
    clearRequest()

    // Create and start a request for the current location.
    activeRequest = if (requestTracker != null) {
      requestTracker.newHttpMetric(location, "GET").also { it.start() }
    } else {
      null
    }

    super.visitStarted(visitIdentifier, isNewVisit)
  }

  @JavascriptInterface
  override fun visitRendered(visitIdentifier: String?) {
    super.visitRendered(visitIdentifier)

    idlingResource.endLoad(location)
  }

  @JavascriptInterface
  override fun visitRequestCompleted(visitIdentifier: String) {
    Timber.d("visit=requestCompleted id=${visitIdentifier.take(8)} url='$location'")

    activeRequest?.setHttpResponseCode(HTTP_OK)

    clearRequest()

    super.visitRequestCompleted(visitIdentifier)
  }

  @JavascriptInterface
  override fun visitRequestFailedWithStatusCode(visitIdentifier: String, statusCode: Int) {
    Timber.d("visit=failed id=${visitIdentifier.take(8)} code=$statusCode url='$location'")

    idlingResource.endLoad(location)

    // Record the failure status code on the request.
    activeRequest?.let {
      // The failure status is set before the content type is set and the request is ended.
      it.setHttpResponseCode(statusCode)
    }
    activeRequest?.setResponseContentType("application/turbo")

    clearRequest()

    super.visitRequestFailedWithStatusCode(visitIdentifier, statusCode)
  }

  override fun onLocationChanged(location: String) {
    // Count this location as loading until the page reports it rendered or failed.
    idlingResource.beginLoad(location)

    super.onLocationChanged(location)
  }

  init {
    // Replace our client with a delegating one. This lets us monitor errors in a version
    // independent way.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
      val view = webView

      // The existing client becomes the delegate, so its handling still runs after ours.
      val client = WebViewCompat.getWebViewClient(view)

      view.webViewClient = TurboWebViewClient(client)
    }
  }
}
