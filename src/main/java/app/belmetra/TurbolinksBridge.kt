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
import app.belmetra.DownloadSuffixes

import app.turbo.b_2
import b.h.a.v

import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.NuaCommunicationsActivity
import com.obvono.nuaandroid.activities.common.FileViewActivity
import com.obvono.nuaandroid.models.IsLoggedIn
import com.obvono.nuaandroid.services.UrlLimiter
import com.squareup.moshi.JsonDataException

import j.a.n1.c
import j.a.n1.e

import timber.log.Timber

class TurbolinksBridge(
        val activity: BaseTurbolinksActivity,
        val hostedApp: MenuItemSession?,
        val moshi: v,
        val urlLimiter: UrlLimiter
) : b_2 {

    val startChannel: c<Unit> = j.a.n1.g_2.a(0, 1, null, 4)
    val startFlow: e<Unit> = j.a.n1.d<Unit>(startChannel)
    val refreshChannel: c<Unit> = j.a.n1.g_2.a(0, 1, null, 4)

    val errorCodeChannel: c<Int> = j.a.n1.g_2.a(0, 1, null, 4)
    val errorCodeFlow: e<Int> = j.a.n1.d<Int>(errorCodeChannel)

    val readyChannel: c<Unit> = j.a.n1.g_2.a(0, 1, null, 4)
    val readyFlow: e<Unit> = j.a.n1.d<Unit>(readyChannel)

    override fun a() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }

        val remoteAdapterCallback = ValueCallback<String> {
            startChannel.a(Unit)
        }

        val checkIfUserAuthenticated = ValueCallback<String> { jsonStr ->
            if (jsonStr == null || jsonStr.isBlank()) {
                Timber.d.g("turbolinksAdapter=isLoggedIn json=$jsonStr")
                return@ValueCallback
            }

            val jsonAdapter = moshi.a(IsLoggedIn::class.java)

            val isLoggedInResponse = try {
                jsonAdapter.b(jsonStr)
            } catch (e: JsonDataException) {
                Timber.d.d(e, "turbolinksAdapter=isLoggedIn JsonDataException json=$jsonStr")
                return@ValueCallback
            }

            if (isLoggedInResponse == null) {
                Timber.d.g("turbolinksAdapter=isLoggedIn response=null")
                return@ValueCallback
            }

            if (isLoggedInResponse.data.loggedIn) {
                LoginState.getInstance().isLoggedIn = true
            } else {
                LoginState.getInstance().isLoggedIn = false
            }

            Timber.d.a("turbolinksAdapter=isLoggedIn response=$isLoggedInResponse")
        }

        if (hostedApp != null) {

            val platform = hostedApp.menuItem.platform

            if (platform == null || !platform.equals("nua", ignoreCase = true)) {
                activity.getTurbolinksSession().webView.evaluateJavascript("TurbolinksAdapter.siteConfiguration();", remoteAdapterCallback)
                activity.getTurbolinksSession().webView.evaluateJavascript("TurbolinksAdapter.showInAppMessage();", null)
            } else {
                activity.getTurbolinksSession().webView.evaluateJavascript("TurbolinksAdapter.isLoggedIn();", checkIfUserAuthenticated)
                activity.getTurbolinksSession().webView.evaluateJavascript("TurbolinksAdapter.buildMenu();", remoteAdapterCallback)
            }
        } else {
            activity.getTurbolinksSession().webView.evaluateJavascript("TurbolinksAdapter.isLoggedIn();", checkIfUserAuthenticated)
            activity.getTurbolinksSession().webView.evaluateJavascript("TurbolinksAdapter.buildMenu();", remoteAdapterCallback)
        }

        readyChannel.a(Unit)
    }

    override fun b(i: Int) {
        Timber.d.b("turbolinksAdapter=requestFailed code=$i")
        errorCodeChannel.a(i)
    }

    override fun c() {
        // ignore
    }

    override fun d(location: String, action: String) {

        Timber.d.g("visitProposedToLocation fromUrl='${activity.currentLocation}' url='$location' action=$action")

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
        } else if (NuaCommunicationsActivity.canHandle(activity, location)) {
            activity.startActivity(NuaCommunicationsActivity.createIntent(activity, location))
        } else if (location.contains("show_document", ignoreCase = false)
                || DownloadSuffixes.downloadSuffixes.any { location.endsWith(it) }
        ) {
            val fileViewActivity = Intent(activity, FileViewActivity::class.java)
            fileViewActivity.putExtra("url", location)
            activity.startActivity(fileViewActivity)
        } else {
            val visitAction = VisitAction(location, action)
            if (visitAction.location.isExternal(activity.getTurbolinksSession().webView)) {
                BrowserLauncher.openUrl(activity, visitAction.location.url())
            } else {
                visitAction.visit(activity, activity.getTurbolinksSession(), urlLimiter)
            }
        }
    }

    override fun e(i: Int) {
        Timber.d.b("turbolinksAdapter=receivedError code=$i")
        errorCodeChannel.a(i)
    }

    override fun f() {
        refreshChannel.a(Unit)
    }
}
