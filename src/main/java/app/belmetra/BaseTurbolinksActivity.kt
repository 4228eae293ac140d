/*
 * Hosts a Turbolinks web session in an activity and keeps it bound to the activity lifecycle.
 * onCreate gets the shared session from WebSessionManager and sets up the views, the file chooser
 * fragment and the web view. It also starts collecting the bridge's error, start and ready flows.
 * onPostCreate, or onRestart after another activity took the session, attaches this activity, the
 * bridge and the view, then visits mLocation. While resumed, one observer receives menu,
 * navigation, video consultation and login events and acts on each event's type on the UI thread.
 */
package app.belmetra

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import app.core.BaseApplication
import app.core.UrlUtils
import app.flags.FeatureFlag.isEnabled as isFeatureEnabled
import app.di.modules.MainHandlerQualifier
import app.filechooser.FileChooserFragment
import app.location.MenuItemSession
import app.location.VisitAction
import app.security.RestrictedUrlException
import app.session.HostedSessionRegistry
import app.session.LoginState
import app.session.MenuStore
import app.session.NavigationEventBus
import app.session.VideoConsultationConfigStore
import app.turbo.TurboVisitor
import app.webview.WebSessionManager

import com.squareup.moshi.Moshi

import com.basecamp.turbolinks.TurbolinksView
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.laya.VideoConsultationRoomActivity
import com.obvono.nuaandroid.models.OpenTokConfig
import com.obvono.nuaandroid.services.UrlLimiter

import java.util.Observer

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

import timber.log.Timber

/**
 * The content view must contain the ids toolbar, turbolinks_view, loadingView, error_label,
 * retryButton and error_view, because their findViewById results are used without null checks.
 */
abstract class BaseTurbolinksActivity : BaseWebActivity() {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    /**
     * The session is shared through WebSessionManager, and its activity field records which
     * activity holds it now; onDestroy and onRestart both check that field.
     */
    open lateinit var turbolinksSession: TurboVisitor
    lateinit var turbolinksView: TurbolinksView

    private lateinit var loadingView: FrameLayout
    private var moveToBackOnBack: Boolean = false

    /**
     * A fragment with no UI, found again by its tag after recreation, that handles the web view's
     * file chooser callbacks.
     */
    lateinit var webFileChooserFragment: FileChooserFragment

    var canLaunchVideoConsultation = true // track if we are allowed to launch another VC

    /**
     * The same instance is added to and deleted from all four observables, so one reference must
     * be used for both calls. Work goes through runOnUiThread because it touches views and the web
     * view. Objects of other types are ignored.
     */
    private val eventObserver = Observer { _, obj ->
        runOnUiThread {
            if (obj is MenuStore) {
                mMenuPresenter.showMenuFragment()
                val hostedSessionRegistry = HostedSessionRegistry.getInstance()
                val menuItems = obj.menu?.menuItems ?: emptyList()

                val context: Context = this@BaseTurbolinksActivity
                // When flag 5 is on, the registry is rebuilt from the menu: it is cleared, then
                // one session is added per item that is not opened in the browser and has a
                // handleId. The find step drops duplicates: items A and B with handleId 1 plus a
                // browser item C give one session.
                if (isFeatureEnabled(5, context)) {
                    hostedSessionRegistry.clearSessions()
                    for (menuItem in menuItems) {
                        if (!menuItem.openInBrowser && menuItem.handleId != null) {
                            hostedSessionRegistry.sessions.find { it.menuItem.handleId == menuItem.handleId }
                                ?: kotlin.run {
                                    hostedSessionRegistry.sessions.add(MenuItemSession(menuItem, context.applicationContext))
                                }
                        }
                    }
                }
            } else if (obj is VisitAction) {
                // The visit action does its own navigation using this activity's session and URL
                // limiter.
                obj.visit(this, turbolinksSession, urlLimiter)
            } else if (obj is OpenTokConfig) {
                openVideoConsultation(obj)
            } else if (obj is LoginState) {
                // On a login state change, the page adapter is asked to log out and all hosted
                // sessions are dropped.
                turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.logout();", null)
                HostedSessionRegistry.getInstance().clearSessions()
            }
        }
    }

    private val moshi by lazy { getKoin().get<Moshi>() }
    /**
     * The bridge pulls in moshi and urlLimiter lazily; all three are resolved the first time
     * onCreate reads a bridge flow.
     */
    private val bridge by lazy { TurbolinksBridge(this, navigator, moshi, urlLimiter) }
    private val mainHandler by lazy { getKoin().get<Handler>(named<MainHandlerQualifier>()) }
    private val urlLimiter by lazy { getKoin().get<UrlLimiter>() }
    private val chromeClient by lazy {
        object : WebChromeClient() {
            /**
             * Returning true marks the message as handled, so only UrlUtils logs it.
             */
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                UrlUtils.logConsoleMessage(consoleMessage)
                return true
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                // The fileChooserParams are not used. Returning true tells the WebView that
                // filePathCallback will be answered later by the fragment.
                webFileChooserFragment.openFileChooser(filePathCallback, "")
                return true
            }
        }
    }

    /**
     * This getter reads turbolinksSession, so it must not run before onCreate assigns the session;
     * configureWebView is its first caller.
     */
    override val webView: WebView by lazy { turbolinksSession.webView }

    override fun onBackPressed() {
        if (moveToBackOnBack) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the video consultation lock across recreation; it is unlocked when there is no
        // saved state or no saved key.
        canLaunchVideoConsultation =
                savedInstanceState?.getBoolean("canLaunchVideoConsultation", true) ?: true // defaults to true

        val application = applicationContext as BaseApplication
        val buildVariant = application.buildVariant

        // After recreation the existing fragment is reused instead of adding a second one under
        // the same tag. A new one offers only the image browser source.
        webFileChooserFragment = (supportFragmentManager.findFragmentByTag("WEB_CHOOSER_FRAGMENT_TAG") as FileChooserFragment?)
            ?: FileChooserFragment.newInstance(
                buildVariant, setOf(FileChooserFragment.SelectionSource.ImageBrowser),
                getString(R.string.activity_choose),
                getString(R.string.error_body_general)
            )
                .also {
                    supportFragmentManager.beginTransaction().add(it, "WEB_CHOOSER_FRAGMENT_TAG").commit()
                }

        // The session is obtained before configureWebView, because the webView getter reads it.
        turbolinksSession = WebSessionManager.obtainSession(mLocation, this)

        toolbar = findViewById(R.id.toolbar)
        turbolinksView = findViewById(R.id.turbolinks_view)
        loadingView = findViewById(R.id.loadingView)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        configureWebView()

        // The web view stays hidden until the bridge's ready flow calls reloadIfRequested.
        turbolinksView.visibility = View.INVISIBLE

        // The launcher is registered here because result launchers must be registered before the
        // activity starts. When the room closes, the page reloads if the web view is still on
        // mLocation; otherwise it goes back one history entry.
        vcActivityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            mainHandler.post {
                // The VideoConsultationRoomActivity has be closed: we can launch a new VC now
                canLaunchVideoConsultation = true
                if (mLocation.url == webView.url) {
                    reload()
                } else {
                    webView.goBack()
                }
            }
        }

        // All three collectors run in lifecycleScope and stop when the activity is destroyed.
        // Error codes show the error view, a start event refreshes the navigation UI, and a ready
        // event reveals the page.
        lifecycleScope.launch { bridge.errorCodeFlow.collect(ErrorCodeCollector(this@BaseTurbolinksActivity)) }
        lifecycleScope.launch {
            bridge.startFlow.collect(
                FlowCollector {
                    runOnUiThread(MenuUpdater(this@BaseTurbolinksActivity, this@BaseTurbolinksActivity))
                }
            )
        }

        lifecycleScope.launch {
            bridge.readyFlow.collect(
                FlowCollector {
                    reloadIfRequested()
                }
            )
        }

    }

    override fun onDestroy() {
        // Removing the children first keeps the session's WebView out of this activity's view tree
        // before the session is released.
        turbolinksView.removeAllViews()
        // Only the session attached to this activity is cleared; a session attached
        // to a different activity is left alone.
        if (turbolinksSession.activity == this) {
            turbolinksSession.clearActivity()

            // When finishing, the session is cleared through the navigator if there is one.
            // Otherwise a fresh session for mOriginalLocation is created with the application
            // context, so it does not hold this activity.
            if (isFinishing) {
                Timber.d("turboSession=clear")
                if (navigator != null) {
                    navigator!!.clearSession()
                } else {
                    WebSessionManager.clearSession()
                    WebSessionManager.obtainSession(mOriginalLocation, applicationContext)
                }
            }
        }

        super.onDestroy()
    }

    /**
     * Home finishes the activity but still falls through to super, whose result is returned.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        super.onPause()

        // Observers exist only between onResume and onPause, so events sent while paused are not
        // handled here.
        unregisterObservers()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // The URL check runs before the session is attached; a disallowed location throws out of
        // onPostCreate without loading anything.
        if (!urlLimiter.isAllowed(mLocation.url)) {
            throw RestrictedUrlException(mLocation.url)
        }

        // The activity and bridge are attached before the view. isRestoring false marks this as a
        // fresh visit, and onLocationChanged starts the visit.
        turbolinksSession.apply {
            attachActivity(this@BaseTurbolinksActivity)
            attachBridge(bridge)
            isRestoring = false
            attachView(turbolinksView)
            onLocationChanged(mLocation.url)
        }
    }

    override fun onRestart() {
        super.onRestart()

        // If the session is still bound to this activity and was restored, nothing is reattached;
        // with flag 7 the page is only asked to reload if its session expired. Otherwise the
        // chrome client is set again and the session is reattached in restoring mode.
        if (turbolinksSession.activity == this && turbolinksSession.isRestored) {
            if (isFeatureEnabled(7, this)) {
                Timber.i("turbolinksAdapter=reloadIfSessionExpired url='$mLocation'")
                turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.reloadIfSessionExpired()", null)
            }
        } else {
            Timber.i("turbolinks=restart url='$mLocation'")

            webView.webChromeClient = chromeClient
            turbolinksSession.apply {
                attachActivity(this@BaseTurbolinksActivity)
                attachBridge(bridge)
                isRestoring = true
                attachView(turbolinksView)
                onLocationChanged(mLocation.url)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        registerObservers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the lock means a recreated activity still refuses a second consultation while one
        // is open.
        outState.putBoolean("canLaunchVideoConsultation", canLaunchVideoConsultation)
    }

    private fun registerObservers() {
        MenuStore.instance.addObserver(eventObserver)
        NavigationEventBus.getInstance().addObserver(eventObserver)
        VideoConsultationConfigStore.getInstance().addObserver(eventObserver)
        LoginState.getInstance().addObserver(eventObserver)
    }

    private fun unregisterObservers() {
        MenuStore.instance.deleteObserver(eventObserver)
        NavigationEventBus.getInstance().deleteObserver(eventObserver)
        VideoConsultationConfigStore.getInstance().deleteObserver(eventObserver)
        LoginState.getInstance().deleteObserver(eventObserver)
    }

    /**
     * Runs on the UI thread. owner supplies the presenter and session, and activity supplies the
     * menu button, action bar and intent. The up arrow is only switched on in the else branch,
     * when not at the root location and the intent lacks isRootActivity=true. The page's own back
     * button is hidden in every case.
     */
    class MenuUpdater(
        private val owner: BaseTurbolinksActivity,
        private val activity: BaseTurbolinksActivity
    ) : Runnable {
        override fun run() {
            // shouldShowMenuButton returns a nullable value, and a null here throws.
            if (activity.shouldShowMenuButton()!!) {
                activity.mMenuBtn.visibility = View.VISIBLE
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                owner.mMenuPresenter.slidingMenu.setSlidingEnabled(true)
            } else {
                activity.mMenuBtn.visibility = View.INVISIBLE
                owner.mMenuPresenter.slidingMenu.setSlidingEnabled(false)

                val shouldShowBack = !activity.isOnRootLocation() &&
                        !activity.intent.getBooleanExtra("isRootActivity", false)
                if (shouldShowBack) {
                    activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                }
            }
            owner.turbolinksSession.webView.evaluateJavascript("TurbolinksAdapter.hideBackButton();", null)
        }
    }

    /**
     * Forwards each emitted code to showError inside the lifecycleScope coroutine started in
     * onCreate.
     */
    class ErrorCodeCollector(private val activity: BaseTurbolinksActivity) : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            activity.showError(value)
        }
    }

    private fun showError(errorCode: Int) {
        updateNavigationUi()

        // 403 and 404 get their own messages; any other code, such as 500, gets the unknown
        // message.
        val message = when (errorCode) {
            403 -> getString(R.string.error_occurred_403)
            404 -> getString(R.string.error_occurred_404)
            else -> getString(R.string.error_occurred_unknown)
        }

        findViewById<TextView>(R.id.error_label).text = message

        val retryButton = findViewById<Button>(R.id.retryButton)
        val errorView = findViewById<View>(R.id.error_view)
        // The listener is replaced on each error, so one retry handler exists at a time. It shows
        // loading, hides the error and revisits the same URL.
        retryButton.setOnClickListener {
            Timber.i("clicked=retry url='${mLocation.url}'")
            loadingView.visibility = View.VISIBLE
            turbolinksSession.onLocationChanged(mLocation.url)
            errorView.visibility = View.GONE
        }

        errorView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
    }

    open fun updateNavigationUi() {
        runOnUiThread(MenuUpdater(this, this))
    }

    private fun configureWebView() {
        webView.settings.savePassword = false
        // Mixed content is refused on API 21 and above; both branches use a hardware layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            turbolinksSession.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        webView.webChromeClient = chromeClient
    }

    private lateinit var vcActivityResultLauncher: ActivityResultLauncher<Intent>

    private fun openVideoConsultation(config: OpenTokConfig) {
        Timber.i("open=videoConsultation fromUrl='$mLocation' allowed=$canLaunchVideoConsultation")
        // Two guards apply: the launch lock, and the web view must still be on mLocation. A
        // mismatch is logged and the config is dropped.
        if (!canLaunchVideoConsultation) { return }

        if (mLocation.url != turbolinksSession.webView.url) {
            Timber.e("App tried to open a VC fromUrl='${turbolinksSession.webView.url}' but we are on url='$mLocation'")
            return
        }

        val callbacksEnabled = isFeatureEnabled(15, this)
        val vcIntent = Intent(this, VideoConsultationRoomActivity::class.java)
        vcIntent.putExtra("EXTRA_OPEN_TOK_CONFIG", config)
        vcIntent.putExtra("EXTRA_ORIGIN_URL", mLocation.url)
        vcIntent.putExtra("EXTRA_TURBOLINKS_ADAPTER_CALLBACKS_ENABLED", callbacksEnabled)

        // Flag 13 decides between launching for result, which unlocks through
        // vcActivityResultLauncher, and a plain start, which does not change the lock.
        if (isFeatureEnabled(13, this)) {
            // Launched for result, so no further VC is opened until this one is closed
            canLaunchVideoConsultation = false
            vcActivityResultLauncher.launch(vcIntent)
        } else {
            startActivity(vcIntent)
        }
    }

    private fun reloadIfRequested() {
        loadingView.visibility = View.INVISIBLE
        turbolinksView.visibility = View.VISIBLE

        // The fullReload extra is consumed once: it is reset to false before reloading, so later
        // ready events do not reload again.
        if (intent.extras?.getBoolean("fullReload") == true) {
            intent.putExtra("fullReload", false)
            turbolinksSession.webView.reload()
        }
    }
}
