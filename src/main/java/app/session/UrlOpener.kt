/*
 * Opens a URL either inside the app or in an external browser, optionally first exchanging it for
 * an authentication code. openUrlWithAuth requests the code over Volley with the current session
 * and hands the returned string to openUrl. openUrl picks the activity class from
 * HostedSessionRegistry, and for menu URLs it schedules tracked activities to finish behind a
 * custom transition.
 */
package app.session

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.browser.BrowserLauncher
import app.callback.StringCallback
import app.core.UrlUtils
import app.location.NuaLocation
import com.android.volley.Request
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.services.UrlLimiter
import timber.log.Timber
import kotlin.math.min

class UrlOpener(private val context: Context,
                private val useAuth: Boolean,
                private val authCodeProvider: String,
                private val forceBrowser: Boolean) {

    fun openUrl(url: String, urlLimiter: UrlLimiter) {
        // forceBrowser takes priority over the limiter: when it is set, every URL goes to
        // BrowserLauncher.
        if (!forceBrowser && urlLimiter.isAllowed(url)) {
            val nuaLocation = NuaLocation(url)

            val activityClass = HostedSessionRegistry.getInstance().findActivityClass(nuaLocation)
            val intent = Intent(context, activityClass)
            intent.putExtra("intentUrl", nuaLocation.url)
            intent.putExtra("showMenuIcon", true)
            var bundle: Bundle? = null
            val animMs = context.resources.getInteger(R.integer.activity_anim_time_ms)
            val animFinishHandler = Handler(Looper.getMainLooper())

            ActivityTracker.getInstance().apply {
                val activityList = trackedActivities

                if (MenuStore.instance.containsMenuUrl(nuaLocation.url)) {
                    // The bundle is built once, on the first pass, so with no tracked activities
                    // it stays null and startActivity uses the default animation.
                    for (i in activityList.size - 1 downTo 0) {
                        if (bundle == null) {
                            bundle = ActivityOptions.makeCustomAnimation(context, R.anim.activity_enter_anim,
                                R.anim.activity_exit_anim).toBundle()
                        }
                        // Entries whose get() returns null are skipped; each live one gets an
                        // ActivityFinisher posted on the main looper, which runs animMs after this
                        // call.
                        activityList[i].get()?.run {
                            animFinishHandler.postDelayed(InvokeRunnable(ActivityFinisher(this)), animMs.toLong())
                        }
                    }
                }
            }
            context.startActivity(intent, bundle)
        } else {
            Timber.d("open=browser url='$url'")
            BrowserLauncher.openUrl(context, url)
        }
    }

    fun openUrlWithAuth(url: String, urlLimiter: UrlLimiter) {
        if (useAuth) {
            val stringCallback = object: StringCallback {
                override fun accept(result: String?) {
                    // The callback opens the string it receives, not the original url; a null
                    // result shows a toast instead.
                    result?.run {
                        Timber.d("authCodeResult=success url='$url'")
                        openUrl(this, urlLimiter)
                    } ?: kotlin.run {
                        Timber.w("authCodeResult=failure url='$url'")
                        Toast.makeText(context, R.string.unable_to_fetch_authentication_code, Toast.LENGTH_LONG)
                            .show()
                    }
                }

            }
            val callbackDispatcher = CallbackDispatcher(stringCallback, url)

            AppComponent().run {
                // Without a session no request is sent, and the dispatcher is called with false
                // and null.
                if (sessionStore.hasSession().not()) {
                    Timber.d("authCodeStatus=noSession")
                    callbackDispatcher.dispatch(false, null)
                } else {
                    val sessionKey = sessionStore.sessionKey
                    val sessionId = sessionStore.sessionId
                    // At most six characters are logged: a 20-character id logs its first 6, and a
                    // 4-character id logs all 4.
                    val sessionIdPrefix = sessionId.substring(0, min(6, sessionId.length))
                    Timber.d("authCodeStatus=requesting %s=%s\u2026", sessionKey, sessionIdPrefix)

                    // Builds baseUrl followed by the authentication_codes path, with
                    // authCodeProvider as the provider query value.
                    val urlAuth = StringBuilder().append(UrlUtils.apiConfig.baseUrl)
                        .append("api/v1/authentication_codes/new.json?provider=")
                        .append(authCodeProvider).toString()
                    val successListener =
                        AuthCodeResponseListener<String>(this, callbackDispatcher)
                    val errorListener =
                        AuthCodeErrorListener(this, callbackDispatcher)

                    val request: Request<String?> = SessionRequest(
                        Request.Method.GET,
                        urlAuth,
                        successListener,
                        errorListener,
                        sessionKey,
                        sessionId
                    )
                    // Disables Volley caching, so each call fetches a fresh response rather than a
                    // stored one.
                    request.setShouldCache(false)
                    requestQueueLazy.value.add(request)
                }
            }
        } else {
            // With useAuth off, the url is opened directly without any session check.
            openUrl(url, urlLimiter)
        }
    }
}
