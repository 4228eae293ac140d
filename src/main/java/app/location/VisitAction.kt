/*
 * Describes one navigation request, built from JSON or from a URL and action name, and carries it
 * out against an activity. The visit method first sends URLs the communications screen can handle
 * there, then sends URLs the limiter rejects to the external browser. Otherwise it builds an
 * intent for the activity class registered for the location and branches on the action name,
 * compared ignoring case. Unknown actions are only logged, and nothing is opened.
 */
package app.location

import android.app.Activity
import android.content.Intent
import app.browser.BrowserLauncher
import app.core.UrlUtils
import app.belmetra.BaseWebActivity
import app.session.ActivityTracker
import app.flags.FeatureFlag
import app.session.HostedSessionRegistry
import app.session.UrlOpener
import app.turbo.TurboVisitor
import com.obvono.nuaandroid.activities.NuaCommunicationsActivity
import com.obvono.nuaandroid.services.UrlLimiter
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.net.URI

class VisitAction {
  val location: NuaLocation
  /**
   * The JSON constructor keeps this default when the key is absent; the string constructor always
   * overwrites it.
   */
  var action = "advance"
  var fullReload = false
  private var openInBrowser = false
  private var authenticateBeforeLoad: Boolean = false
  /**
   * Read only by the hostedApp branch, which requires it to be non-null.
   */
  var authenticationCodeProvider: String? = null

  /**
   * Every key is optional, and a missing key leaves its field at the default. A present key with
   * an unusable value, such as fullReload set to "yes", throws JSONException.
   */
  @Throws(JSONException::class)
  constructor(json: JSONObject) {
    // When location is absent the app's base URL is used, and baseURL is ignored.
    location =
      when {
        json.has("location") && json.has("baseURL") ->
          NuaLocation(json.getString("location"), json.getString("baseURL"))
        json.has("location") -> NuaLocation(json.getString("location"))
        else -> NuaLocation(UrlUtils.baseUrl)
      }

    if (json.has("action")) {
      action = json.getString("action")
    }
    if (json.has("fullReload")) {
      fullReload = json.getBoolean("fullReload")
    }
    if (json.has("openInBrowser")) {
      openInBrowser = json.getBoolean("openInBrowser")
    }
    if (json.has("authenticateBeforeLoad")) {
      authenticateBeforeLoad = json.getBoolean("authenticateBeforeLoad")
    }
    if (json.has("authenticationCodeProvider")) {
      authenticationCodeProvider = json.getString("authenticationCodeProvider")
    }
  }

  /**
   * Leaves fullReload, openInBrowser and authenticateBeforeLoad false and
   * authenticationCodeProvider null.
   */
  constructor(url: String, action: String) {
    this.location = NuaLocation(url)
    this.action = action
  }

  fun visit(
    activity: Activity,
    session: TurboVisitor?,
    urlLimiter: UrlLimiter
  ) {
      // Checked before the limiter, so a URL this screen accepts opens there even if the limiter
      // would reject it.
      if (NuaCommunicationsActivity.canHandleUrl(activity, location.url)) {
      activity.startActivity(
        NuaCommunicationsActivity.createIntent(
          activity,
          location.url
        )
      )
      return
    }
    // Disallowed URLs skip every action branch below, reload included.
    if (!urlLimiter.isAllowed(location.url)) {
      BrowserLauncher.openUrl(activity, location.url)
      return
    }

    // Built for every remaining action, though hostedApp never uses it. intentUrl is the value
    // pushBack and resetRoot compare against.
    val intentClass = HostedSessionRegistry.getInstance().findActivityClass(location)
    val intent =
    Intent(activity, intentClass).apply {
      putExtra("intentUrl", location.url)
        putExtra("fullReload", fullReload)
    }
        // advance and modal both just start the intent.
        if (action.equals("advance", true)) {
            activity.startActivity(intent)
        } else if (action.equals("hostedApp", true)) {
            val urlOpener = UrlOpener(activity, authenticateBeforeLoad, authenticationCodeProvider!!, openInBrowser)
            urlOpener.openUrlWithAuth(location.url, urlLimiter)
        } else if (action.equals("modal", true)) {
            activity.startActivity(intent)
        } else if (action.equals("pop", true)) {
            // Clears the task, so the new activity is left as its only entry.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
        } else if (action.equals("pushBack", true)) {
            // Finds the newest tracked activity whose intentUrl matches ignoring case. For
            // example, with tracked [A, B, C, D] and a match at B (index 1), C and D are finished
            // and B is brought back without starting anything new.
            val targetUrl = intent.getStringExtra("intentUrl")
            val tracker = ActivityTracker.getInstance()
            var targetIndex = -1
            if (!targetUrl.isNullOrEmpty()) {
                val activities = tracker.trackedActivities
                for (i in activities.indices.reversed()) {
                    val a = activities[i].get()
                    // Entries whose get() returns null are skipped.
                    if (a != null) {
                        val aUrl = a.intent.getStringExtra("intentUrl")
                        if (aUrl != null && aUrl.equals(targetUrl, ignoreCase = true)) {
                            targetIndex = i
                            break
                        }
                    }
                }
                if (targetIndex >= 0) {
                    // finish only the activities above the target
                    for (i in activities.indices.reversed()) {
                        // Stopping here keeps the target and everything below it alive.
                        if (i <= targetIndex) break
                        activities[i].get()?.finish()
                    }
                    // the intent will be handled by existing activity
                } else {
                    // fallback to starting the activity
                    activity.startActivity(intent)
                }
            } else {
                activity.startActivity(intent)
            }
        } else if (action.equals("reload", true)) {
            // Without a session only an error is logged and nothing reloads.
            if (session == null) {
                val exception = IllegalArgumentException("Session is null")
                Timber.e(
                    exception,
                    "Tried to reload %s but Turbolinks session was null",
                    location.url
                )
            } else {
                // runOnUiThread runs the reload at once when already on the UI thread and
                // otherwise posts it.
                activity.runOnUiThread(ReloadRunnable(this, intent, activity, session))
            }
        } else if (action.equals("replace", true)) {
            // Finishing after the start removes the caller from beneath the new screen.
            activity.startActivity(intent)
            activity.finish()
        } else if (action.equals("resetRoot", true)) {
            val tracker = ActivityTracker.getInstance()
            val targetUrl = intent.getStringExtra("intentUrl")
            intent.putExtra("isRootActivity", true)
            // Flag 3 decides whether the new root shows the menu icon.
            intent.putExtra("showMenuIcon", FeatureFlag.isEnabled(3, activity))

            // With flag 5 off, the task is cleared and the new activity stands alone. With it on,
            // the activity is added on top and the tracked web activities are pruned below.
            val startReload = !FeatureFlag.isEnabled(5, activity)
            if (startReload) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            activity.startActivity(intent)

            if (!startReload && targetUrl != null) {
                val activities = tracker.trackedActivities
                val target = URI.create(targetUrl)
                // finish web activities from the top while they stay on the target's authority
                for (i in activities.indices.reversed()) {
                    val a = activities[i].get()
                    val location = (a as? BaseWebActivity)?.mLocation?.uri
                        ?: return

                    val authority = location.authority
                    if (!UrlUtils.isSameAuthority(authority, target.authority)) return
                    (a as? BaseWebActivity)?.finish()
                }
            }
        } else {
            val exception = UnknownAction(action)
            Timber.e(exception)
        }
    }

  /**
   * Only logged, never thrown; toString names the action.
   */
  data class UnknownAction(val action: String) : Throwable() {
    override fun toString(): String = "UnknownAction(action=$action)"
  }
}
