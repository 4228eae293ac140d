package app.location

import android.content.Context
import app.URLUtils
import app.session.JavascriptBridge
import app.turbo.Session

class MenuItemSession(private val menuItem: MenuItem, private val context: Context) {

    private var session: Session? = null

    fun clearSession() {
        this.session = null
    }

    fun getSession(): Session {
        if (session == null) {
            val baseUrl = URLUtils.findRootUrl(menuItem.url)
            session = Session(context, menuItem.handleId ?: baseUrl, null).apply {
                if (menuItem.turbolinksEnabled) {
                    val jsInterface = JavascriptBridge(context, this, baseUrl)
                    webView.addJavascriptInterface(jsInterface, "nua")
                }

                webView.settings.userAgentString = URLUtils.userAgentProvider.getUserAgent(context.applicationContext)
                webView.settings.allowFileAccess = true
            }
        }

        return session!!
    }
}
