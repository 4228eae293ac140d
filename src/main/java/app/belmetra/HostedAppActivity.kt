/*
 * Hosts a web app inside a WebView screen. onCreate finds or adds the FileChooserFragment, binds
 * the WebView and toolbar, and sets the title. onPostCreate then configures the WebView and loads
 * mLocation.url. The order matters because ChooserChromeClient reads webFileChooserFragment, so it
 * must be assigned before onPostCreate installs that client. The back key and the toolbar
 * navigation icon both step back through WebView history, but only the back key falls through to
 * the activity once no history remains.
 */
package app.belmetra

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import app.core.BaseApplication
import app.core.DeviceUtils
import app.core.UrlUtils
import app.filechooser.FileChooserFragment
import app.location.MenuItem
import app.session.UrlOpener
import app.session.jsbridge.JavascriptBridge
import com.google.android.material.snackbar.Snackbar
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.fragments.BaseMenuFragment
import com.obvono.nuaandroid.services.UrlLimiter
import timber.log.Timber

class HostedAppActivity: BaseWebActivity(), BaseMenuFragment.MenuListener {
    /**
     * Resolved from Koin on first access. SYNCHRONIZED makes concurrent first reads receive the
     * same instance.
     */
    val urlLimiter: UrlLimiter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DeviceUtils.koin(this).get(UrlLimiter::class, null, null)
    }

    override lateinit var webView: WebView

    override val layoutResId: Int
        get() = R.layout.activity_web

    lateinit var webFileChooserFragment: FileChooserFragment

    /**
     * Items of any other view type are left to the base class. Normal items need a non-null
     * authenticationCodeProvider and url, or the !! throws NullPointerException.
     */
    override fun openHostedItem(item: MenuItem) {
        if (item.viewType != MenuItem.VIEW_TYPE_NORMAL) {
            super.openHostedItem(item)
            return
        }
        toolbarHelper.navIcon.isEnabled = true
        UrlOpener(
            this,
            item.authenticateBeforeLoad,
            item.authenticationCodeProvider!!,
            item.openInBrowser
        ).openUrlWithAuth(item.url!!, urlLimiter)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // stuff related to running in the browser
        webFileChooserFragment = supportFragmentManager
            .findFragmentByTag(WEB_CHOOSER_FRAGMENT_TAG) as FileChooserFragment? ?: run {
            FileChooserFragment.newInstance(
                (applicationContext as BaseApplication).buildVariant,
                hashSetOf(
                    FileChooserFragment.SelectionSource.Camera,
                    FileChooserFragment.SelectionSource.ImageBrowser
                ),
                getString(R.string.activity_choose),
                getString(R.string.error_body_general),
                getString(R.string.title_settings_dialog),
                getString(R.string.rationale_ask_again),
                getString(R.string.setting),
                getString(R.string.cancel)
            ).also {
                supportFragmentManager.beginTransaction()
                    .add(0, it, WEB_CHOOSER_FRAGMENT_TAG)
                    .commit()
            }
        }

        webView = findViewById(R.id.webView)
        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        val intentTitle = intent.getStringExtra("intentTitle")
        // A missing or empty intentTitle leaves the toolbar title unchanged.
        if (intentTitle != null && intentTitle.isNotEmpty()) {
            setTitleText(intentTitle)
        }
        mMenuBtn.visibility = View.INVISIBLE
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        toolbar.setNavigationOnClickListener(NavigationClickListener(this))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // When navigator is null the WebView is never configured or loaded. Only the error log and
        // the snackbar happen.
        if (navigator == null) {
            Timber.e(Throwable("Couldn't find hosted app for URL"))
            Snackbar.make(toolbar, toolbar.resources.getText(R.string.error_body_general), Snackbar.LENGTH_LONG).show()
            return
        }

        with(webView) {
            webViewClient = AppWebViewClient(this@HostedAppActivity)
            with(settings) {
                allowFileAccess = true
                builtInZoomControls = true
                displayZoomControls = false
                loadWithOverviewMode = true
                userAgentString = UrlUtils.apiConfig.buildUserAgent(
                    this@HostedAppActivity,
                    userAgentString
                )
                useWideViewPort = true
                setSavePassword(false)
            }

            setDownloadListener(HostedDownloadListener(this@HostedAppActivity))
            // mixedContentMode exists only from Lollipop onward, which is why the version check is
            // needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                with(settings) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }
            }
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Without multiple-window support the WebView never calls
            // ChooserChromeClient.onCreateWindow, so those window requests would not reach
            // BrowserLauncher.
            settings.setSupportMultipleWindows(true)
            webChromeClient = ChooserChromeClient(this@HostedAppActivity)
            // Page scripts reach the JavascriptBridge through the global object named
            // consolidatedApp.
            addJavascriptInterface(JavascriptBridge(this@HostedAppActivity), "consolidatedApp")
            loadUrl(mLocation.url)
        }
    }

    companion object {
        const val WEB_CHOOSER_FRAGMENT_TAG = "WEB_CHOOSER_FRAGMENT_TAG"
    }
}
