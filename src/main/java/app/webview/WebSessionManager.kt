package app.webview

import android.annotation.SuppressLint
import android.content.Context
import app.URLUtils
import app.location.Location
import app.session.HostedSessionRegistry
import app.session.JavascriptBridge
import app.turbo.Session
import f.f.b.g_2

object WebSessionManager {

    @SuppressLint("StaticFieldLeak")
    private var session: Session? = null

    fun clearSession() = synchronized(this) {
        this@WebSessionManager.session = null
    }

    fun obtainSession(location: Location, context: Context): Session {
        val isHostedInContainer = g_2.g(5, context)
        return when {
            !isHostedInContainer -> getSharedSession(context, location.url())
            else -> {
                HostedSessionRegistry.Registry.findSession(location)?.getSession() ?:
                createSession(context, location.url(), URLUtils.findRootUrl(location.url()))
            }
        }
    }

    private fun getSharedSession(context: Context, url: String): Session {
        if (this@WebSessionManager.session == null) {
            synchronized(this) {
                if (this@WebSessionManager.session == null) {
                    val session = Session(context, "turbolinks", null)

                    val localContext = context.applicationContext
                    val jsInterface = JavascriptBridge(localContext, session, URLUtils.findRootUrl(url))
                    session.webView.addJavascriptInterface(jsInterface, "nua")
                    session.webView.settings.userAgentString = URLUtils.userAgentProvider.getUserAgent(localContext)
                    session.webView.settings.allowFileAccess = true
                    this@WebSessionManager.session = session
                }
            }
        }

        return this@WebSessionManager.session!!
    }

    private fun createSession(context: Context, baseUrl: String, location: String) =
            Session(context, location, null).apply {

                val localContext = context.applicationContext
                val jsInterface = JavascriptBridge(localContext, this, URLUtils.findRootUrl(baseUrl))
                this.webView.addJavascriptInterface(jsInterface, "nua")
                this.webView.settings.userAgentString = URLUtils.userAgentProvider.getUserAgent(localContext)
                this.webView.settings.allowFileAccess = true
            }
}
