/*
 * Acts as the Turbolinks adapter for a BaseTurbolinksActivity, turning session callbacks into
 * one-shot flow events and routing proposed visits. When a page finishes, it persists cookies,
 * runs the page's TurbolinksAdapter scripts and signals ready. Hosted apps on a non-nua platform
 * get site configuration; all others get a login check and a menu build. Script results signal
 * start and update LoginState. Request failures and WebView errors both arrive on errorCodeFlow,
 * and completed visits arrive on refreshChannel. Proposed visits go to mail, the dialer,
 * communications, the file viewer, the external browser or a Turbolinks visit limited by
 * urlLimiter.
 */
package app.belmetra

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.widget.Toast

import app.location.MenuItemSession
import app.location.VisitAction
import app.session.LoginState
import app.browser.BrowserLauncher
import app.mail.createMailIntent
import app.mail.isMailto

import com.basecamp.turbolinks.TurbolinksAdapter
import com.squareup.moshi.Moshi

import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.NuaCommunicationsActivity
import com.obvono.nuaandroid.activities.common.FileViewActivity
import com.obvono.nuaandroid.models.IsLoggedIn
import com.obvono.nuaandroid.services.UrlLimiter
import com.squareup.moshi.JsonDataException

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import timber.log.Timber

class TurbolinksBridge(
        val activity: BaseTurbolinksActivity,
        val hostedApp: MenuItemSession?,
        val moshi: Moshi,
        val urlLimiter: UrlLimiter
) : TurbolinksAdapter {

    /**
     * Each flow has no replay and one extra buffer slot, so tryEmit never suspends. An event sent
     * while nobody collects is dropped, and late collectors never see earlier events. If a
     * collector still holds an undelivered event, a further tryEmit returns false and that event
     * is lost.
     */
    val startChannel: MutableSharedFlow<Unit> = MutableSharedFlow(0, 1)
    val startFlow: SharedFlow<Unit> = startChannel.asSharedFlow()
    val refreshChannel: MutableSharedFlow<Unit> = MutableSharedFlow(0, 1)

    val errorCodeChannel: MutableSharedFlow<Int> = MutableSharedFlow(0, 1)
    val errorCodeFlow: SharedFlow<Int> = errorCodeChannel.asSharedFlow()

    val readyChannel: MutableSharedFlow<Unit> = MutableSharedFlow(0, 1)
    val readyFlow: SharedFlow<Unit> = readyChannel.asSharedFlow()

    override fun onPageFinished() {
        // Cookies are written to persistent storage before the scripts run. API 21 and later use
        // CookieManager.flush; older versions use the deprecated CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }

        // Fires startFlow once the script's result comes back, whatever that result is.
        val remoteAdapterCallback = ValueCallback<String> {
            startChannel.tryEmit(Unit)
        }

        // Updates LoginState only for a parsable, non-null IsLoggedIn result. Blank results, JSON
        // that fails to map and null parses are logged and leave the login state unchanged.
        val checkIfUserAuthenticated = ValueCallback<String> { jsonStr ->
            if (jsonStr == null || jsonStr.isBlank()) {
                Timber.i("turbolinksAdapter=isLoggedIn json=$jsonStr")
                return@ValueCallback
            }

            val jsonAdapter = moshi.adapter(IsLoggedIn::class.java)

            val isLoggedInResponse = try {
                jsonAdapter.fromJson(jsonStr)
            } catch (e: JsonDataException) {
                Timber.e(e, "turbolinksAdapter=isLoggedIn JsonDataException json=$jsonStr")
                return@ValueCallback
            }

            if (isLoggedInResponse == null) {
                Timber.i("turbolinksAdapter=isLoggedIn response=null")
                return@ValueCallback
            }

            if (isLoggedInResponse.data.result) {
                LoginState.getInstance().isLoggedIn = true
            } else {
                LoginState.getInstance().isLoggedIn = false
            }

            Timber.d("turbolinksAdapter=isLoggedIn response=$isLoggedInResponse")
        }

        if (hostedApp != null) {

            val platform = hostedApp.menuItem.platform

            // The platform is compared case-insensitively, so "NUA" or "Nua" take the login-check
            // branch. A missing platform or any other value gets site configuration plus the
            // in-app message, whose result is ignored. Without a hosted app, the login-check
            // branch is used.
            if (platform == null || !platform.equals("nua", ignoreCase = true)) {
                activity.turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.siteConfiguration();", remoteAdapterCallback)
                activity.turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.showInAppMessage();", null)
            } else {
                activity.turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.isLoggedIn();", checkIfUserAuthenticated)
                activity.turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.buildMenu();", remoteAdapterCallback)
            }
        } else {
            activity.turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.isLoggedIn();", checkIfUserAuthenticated)
            activity.turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.buildMenu();", remoteAdapterCallback)
        }

        // evaluateJavascript returns before its callbacks run, so readyFlow fires once the scripts
        // are queued, ahead of startFlow.
        readyChannel.tryEmit(Unit)
    }

    override fun requestFailedWithStatusCode(statusCode: Int) {
        Timber.e("turbolinksAdapter=requestFailed code=$statusCode")
        // HTTP status codes and WebView error codes share this flow, so collectors cannot tell
        // them apart by source.
        errorCodeChannel.tryEmit(statusCode)
    }

    override fun pageInvalidated() {
        // ignore
    }

    override fun visitProposedToLocationWithAction(location: String, action: String) {

        Timber.i("visitProposedToLocation fromUrl='${activity.mLocation}' url='$location' action=$action")

        // The first matching branch wins: mail, dialer, communications screen, file viewer, then a
        // normal visit. For example, a location ending in /image?download=true opens
        // FileViewActivity with the URL in the "url" extra. So does any location containing
        // show_document in exactly that lower-case spelling.
        if (location.isMailto()) {
            val intent = createMailIntent(location)
            val context: Context = activity
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, R.string.error_body_general, Toast.LENGTH_LONG).show()
            }
        } else if (location.startsWith("tel:")) {
            val context: Context = activity
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(location)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, R.string.phone_dialer_not_available, Toast.LENGTH_LONG).show()
            }
        } else if (NuaCommunicationsActivity.canHandleUrl(activity, location)) {
            activity.startActivity(NuaCommunicationsActivity.createIntent(activity, location))
        } else if (location.contains("show_document", ignoreCase = false)
                || DownloadSuffixes.downloadSuffixes.any { location.endsWith(it) }
        ) {
            val fileViewActivity = Intent(activity, FileViewActivity::class.java)
            fileViewActivity.putExtra("url", location)
            activity.startActivity(fileViewActivity)
        } else {
            // Locations the VisitAction judges external for this WebView go to the browser. All
            // others are visited in the Turbolinks session under urlLimiter.
            val visitAction = VisitAction(location, action)
            if (visitAction.location.shouldOpenExternally(activity.turbolinksSession.webView)) {
                BrowserLauncher.openUrl(activity, visitAction.location.url)
            } else {
                visitAction.visit(activity, activity.turbolinksSession, urlLimiter)
            }
        }
    }

    override fun onReceivedError(errorCode: Int) {
        Timber.e("turbolinksAdapter=receivedError code=$errorCode")
        errorCodeChannel.tryEmit(errorCode)
    }

    override fun visitCompleted() {
        // Each completed visit emits one refresh event.
        refreshChannel.tryEmit(Unit)
    }
}
