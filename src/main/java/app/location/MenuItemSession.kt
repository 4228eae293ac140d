/*
 * Pairs a MenuItem with a lazily built TurboVisitor, so each menu entry keeps its own web session
 * until clearSession drops it and the next getSession builds a fresh one.
 */
package app.location

import android.content.Context
import app.core.UrlUtils
import app.session.JavascriptBridge
import app.turbo.TurboVisitor

class MenuItemSession(@JvmField val menuItem: MenuItem, private val context: Context) {

    private var session: TurboVisitor? = null

    fun clearSession() {
        this.session = null
    }

    /**
     * Creates the visitor on the first call and returns the cached one after that; unlike
     * WebSessionManager, it takes no lock.
     */
    fun getSession(): TurboVisitor {
        if (session == null) {
            val baseUrl = UrlUtils.findRootUrl(menuItem.url)
            // When handleId is present it is passed in place of the root URL.
            session = TurboVisitor(context, menuItem.handleId ?: baseUrl, null).apply {
                // The "nua" JavaScript bridge is attached only when turbolinksEnabled is true; the
                // user agent and file access are set in both cases.
                if (menuItem.turbolinksEnabled) {
                    val jsInterface = JavascriptBridge(context, this, baseUrl)
                    webView.addJavascriptInterface(jsInterface, "nua")
                }

                webView.settings.userAgentString = UrlUtils.apiConfig.getUserAgent(context.applicationContext)
                webView.settings.allowFileAccess = true
            }
        }

        return session!!
    }
}
