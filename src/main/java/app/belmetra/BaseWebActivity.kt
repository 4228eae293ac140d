package app.belmetra

import android.net.ConnectivityManager
import android.content.IntentFilter
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.core.UrlUtils
import app.location.MenuItem
import app.location.MenuItemSession
import app.location.NuaLocation
import app.session.HostedSessionRegistry
import app.session.MenuController
import app.session.MenuStore
import app.session.NetworkStateReceiver
import app.session.UrlLimiterHolder
import app.session.UrlOpener
import app.state.UrlUtils as UrlMatcher
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.fragments.BaseMenuFragment

/**
 * A web screen with the toolbar, the sliding menu and the no-network layout. Its location comes from
 * the intentUrl extra, the site's base URL without one.
 */
abstract class BaseWebActivity : WebViewHostActivity(), BaseMenuFragment.MenuListener {

    abstract val layoutResId: Int

    lateinit var toolbar: Toolbar
    lateinit var mMenuBtn: ImageButton
    lateinit var mMenuPresenter: MenuController
    lateinit var toolbarHelper: ToolbarHelper
    lateinit var noNetworkLayout: FrameLayout
    lateinit var mLocation: NuaLocation
    lateinit var mOriginalLocation: NuaLocation

    @JvmField
    var backButtonHidden = false

    /** The hosted session of this location, if the menu gave one. */
    var navigator: MenuItemSession? = null

    private val networkStateReceiver = NetworkStateReceiver()

    class ToolbarHelper(val navIcon: ImageButton)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId)

        mOriginalLocation = NuaLocation(intent.getStringExtra("intentUrl") ?: UrlUtils.baseUrl)
        mLocation = mOriginalLocation
        navigator = HostedSessionRegistry.getInstance().findSession(mLocation)

        noNetworkLayout = findViewById(R.id.no_network_layout)
        mMenuBtn = findViewById(R.id.menu_button)
        toolbarHelper = ToolbarHelper(mMenuBtn)
        mMenuPresenter = MenuController(this)
        mMenuPresenter.setUp(mMenuBtn)
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        unregisterReceiver(networkStateReceiver)
        super.onPause()
    }

    fun setTitleText(title: String) {
        findViewById<TextView>(R.id.title_text).text = title
    }

    fun isOnRootLocation(): Boolean =
        UrlMatcher.sameUrl(mLocation.url, UrlUtils.baseUrl) || MenuStore.instance.matchesFirstMenuItem(mLocation.url)

    /**
     * As the intent asks; without the extra, the menu shows on the root location.
     */
    open fun shouldShowMenuButton(): Boolean? = intent.getBooleanExtra("showMenuIcon", isOnRootLocation())

    open fun reload() {
        webView.reload()
    }

    /**
     * A header does nothing, a JavaScript action runs in the page, and a link opens as its fields say.
     */
    override fun openHostedItem(item: MenuItem) {
        val url = item.url ?: return
        when (item.viewType) {
            MenuItem.VIEW_TYPE_JS_ACTION -> webView.evaluateJavascript(url, null)
            MenuItem.VIEW_TYPE_NORMAL -> UrlOpener(
                this,
                item.authenticateBeforeLoad,
                item.authenticationCodeProvider ?: "",
                item.openInBrowser
            ).openUrlWithAuth(url, UrlLimiterHolder.urlLimiter)
        }
    }
}
