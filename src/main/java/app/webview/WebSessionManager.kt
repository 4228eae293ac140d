/*
 * Hands out the TurboVisitor used to show a NuaLocation. When feature flag 5 is off, every caller
 * gets one shared visitor, created once under double-checked locking and kept until clearSession.
 * When the flag is on, the visitor registered for the location in HostedSessionRegistry is used,
 * or else a new unshared one is built. Each new visitor gets the "nua" JavaScript bridge for the
 * URL's root, the API user agent and file access.
 */
package app.webview

import android.annotation.SuppressLint
import android.content.Context
import app.core.UrlUtils
import app.flags.FeatureFlag
import app.location.NuaLocation
import app.session.HostedSessionRegistry
import app.session.JavascriptBridge
import app.turbo.TurboVisitor

object WebSessionManager {

    /**
     * Holds the shared visitor, which stays alive as long as this object does unless it is
     * cleared.
     */
    @SuppressLint("StaticFieldLeak")
    private var session: TurboVisitor? = null

    /**
     * Locks on the object, so clearing cannot interleave with creation inside getSharedSession.
     */
    fun clearSession() = synchronized(this) {
        this@WebSessionManager.session = null
    }

    fun obtainSession(location: NuaLocation, context: Context): TurboVisitor {
        val isHostedInContainer = FeatureFlag.isEnabled(5, context)
        return when {
            !isHostedInContainer -> getSharedSession(context, location.url)
            else -> {
                // A registered MenuItemSession supplies its cached visitor. A null lookup falls
                // through to createSession, whose result is not stored, so each such call builds
                // another visitor.
                HostedSessionRegistry.getInstance().findSession(location)?.getSession() ?:
                createSession(context, location.url, UrlUtils.findRootUrl(location.url))
            }
        }
    }

    private fun getSharedSession(context: Context, url: String): TurboVisitor {
        // The field is checked outside the lock for speed and again inside it, so two threads that
        // both pass the first check still create only one visitor.
        if (this@WebSessionManager.session == null) {
            synchronized(this) {
                if (this@WebSessionManager.session == null) {
                    // The shared visitor uses the fixed name "turbolinks", and its bridge keeps
                    // the root of the first url passed for the life of the session.
                    val session = TurboVisitor(context, "turbolinks", null)

                    val localContext = context.applicationContext
                    val jsInterface = JavascriptBridge(localContext, session, UrlUtils.findRootUrl(url))
                    session.webView.addJavascriptInterface(jsInterface, "nua")
                    session.webView.settings.userAgentString = UrlUtils.apiConfig.getUserAgent(localContext)
                    session.webView.settings.allowFileAccess = true
                    this@WebSessionManager.session = session
                }
            }
        }

        return this@WebSessionManager.session!!
    }

    /**
     * Builds a fresh visitor named by rootUrl; obtainSession passes the root of the same url, so
     * the visitor's name and its bridge share one root.
     */
    private fun createSession(context: Context, url: String, rootUrl: String) =
            TurboVisitor(context, rootUrl, null).apply {

                val localContext = context.applicationContext
                val jsInterface = JavascriptBridge(localContext, this, UrlUtils.findRootUrl(url))
                this.webView.addJavascriptInterface(jsInterface, "nua")
                this.webView.settings.userAgentString = UrlUtils.apiConfig.getUserAgent(localContext)
                this.webView.settings.allowFileAccess = true
            }
}
