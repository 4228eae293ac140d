/*
 * Holds the navigation menu as an observable singleton and matches URLs against it. updateMenu
 * swaps the menu only for a newer timestamp and different content, then notifies observers. Both
 * lookups gather menu items then footer items, normalize each item URL with UrlUtils.normalizeUrl
 * and compare the result through UrlMatcher.sameUrl.
 */
package app.session

import app.core.UrlUtils
import app.location.MenuData
import app.location.MenuItem
import app.state.UrlUtils as UrlMatcher
import org.json.JSONObject
import timber.log.Timber
import java.net.URISyntaxException
import java.util.Observable

class MenuStore: Observable() {
    var menu: MenuData? = null
    private var lastTimestamp: Long = 0


    /**
     * Uses only the first item, menu before footer, that has a non-null url; a null menu, no such
     * item or an unparsable url yields false.
     */
    fun matchesFirstMenuItem(givenUrl: String): Boolean =
        menu?.run { (menuItems + footerItems).find { it.url != null } }?.url?.run {
            try {
                return@run UrlUtils.normalizeUrl(this)
            } catch (ignored: URISyntaxException) {
                return@run null // could not normalize
            }
        }?.let { normalizedMenuUrl ->
            UrlMatcher.sameUrl(givenUrl, normalizedMenuUrl)
        } ?: false

    fun containsMenuUrl(url: String): Boolean {
        val menuItems = mutableListOf<MenuItem>()

        menu?.run {
            menuItems.addAll(this.menuItems)
            menuItems.addAll(this.footerItems)
        }

        // An empty combined list yields false, and items with a null or unparsable url never
        // match.
        return menuItems.any { menuItem ->
            val normalizedMenuUrl: String? = try {
                menuItem.url?.run {
                    return@run UrlUtils.normalizeUrl(this)
                }
            } catch (ex: URISyntaxException) {
                Timber.d(ex,"Could not parse menu item url: " + menuItem.url)
                null // could not normalize
            }
            normalizedMenuUrl?.run { UrlMatcher.sameUrl(url, normalizedMenuUrl) } ?: false
        }
    }

    /***
     * Updates the menu with data in JSONObject if the timestamp is newer.
     * When the menu has changed, notifyObservers() is called.
     * @param jsonData Menu JSONObject data.
     */
    fun updateMenu(jsonData: JSONObject) {
        val timestamp = jsonData.getLong("timestamp")
        // Strictly greater, starting from 0: with lastTimestamp 100, an incoming 100 is ignored
        // and 101 is accepted, and the timestamp advances even when the content proves equal.
        if (timestamp > lastTimestamp) {
            lastTimestamp = timestamp
            val newMenuData = MenuData(jsonData)
            if (newMenuData != menu) {
                menu = newMenuData
                // Observable only delivers notifications after setChanged, so this call must
                // precede notifyObservers.
                setChanged()
                notifyObservers(this)
            }
        }
    }

    companion object {
        @JvmStatic
        public val instance: MenuStore
                by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                    MenuStore()
                }
    }
}
