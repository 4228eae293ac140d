/*
 * Bootstraps the app process: a subclass supplies URLs, user agent parts, the log name and the
 * main activity class through abstract members, and onCreate feeds them into API config,
 * Crashlytics, Koin, logging, cookie clearing, web session setup, lifecycle observers and url
 * limiter scheduling. Most optional steps are gated by a FeatureFlag check against this context.
 * The order in onCreate matters because later steps read state that earlier steps set up. A
 * process whose name ends in ":phoenix" skips all of it.
 */
package app.core

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import androidx.webkit.WebViewCompat
import androidx.work.WorkManager
import app.browser.CrashlyticsTree
import app.di.modules.AppModules
import app.flags.FeatureFlag
import app.location.NuaLocation
import app.session.ActivityTracker
import app.session.SessionManager
import app.state.ApiConfig
import app.webview.WebSessionManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvono.nuaandroid.models.AppLifeCycleObserver
import com.obvono.nuaandroid.workers.UrlLimiterDownloader
import logging.file.core.FileLogger
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

abstract class BaseApplication : MultiDexApplication() {

    companion object {
        /**
         * Assigned only in onCreate, so reading appContext or mainActivityClass before that, or in
         * a ":phoenix" process, throws UninitializedPropertyAccessException.
         */
        lateinit var appInstance: BaseApplication

        @JvmStatic
        val appContext: Context
            get() = appInstance

        /**
         * Resolved on each access by delegating to the subclass's getActivityClass.
         */
        @JvmStatic
        val mainActivityClass: Class<out Activity>
            get() = appInstance.getActivityClass()
    }

    /**
     * Retrieves [FileLogger] for the current context.
     */
    val fileLogger: FileLogger
        get() = get()

    /**
     * Retrieves [SessionManager] for the current context.
     */
    val localStorage: SessionManager
        get() = get()

    override fun onCreate() {
        super.onCreate()

        // When the process has been restarted by `ProcessPhoenix`, we do not want to do anything inside of `onCreate()`.
        val myPid = android.os.Process.myPid()
        // runningAppProcesses can be null, so the null check keeps the phoenix test from failing
        // and lets setup continue normally.
        val runningAppProcesses = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
        if (runningAppProcesses != null &&
            runningAppProcesses.any { it.pid == myPid && it.processName.endsWith(":phoenix") }
        ) {
            return
        }

        appInstance = this

        // Must run before configureCrashlytics and configureImageLoader, which both read
        // ApiConfig.getInstance().
        ApiConfig.init(this, getDefaultUrl())

        configureCrashlytics()
        // Koin must be started before setupDebugLogging and clearCookiesIfEnabled, since fileLogger
        // and localStorage resolve through get() on every access.
        initKoin()
        setupDebugLogging()
        clearCookiesIfEnabled()
        configureImageLoader()

        // Registered after all the setup above, so observers and the activity tracker start with
        // logging and Koin already available.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifeCycleObserver())
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance())

        setupUrlLimiter()
    }

    abstract fun getDefaultUrl(): String
    abstract fun getUserAgentName(): String
    abstract fun getUserAgentVersion(): String
    abstract val buildVariant: String
    /**
     * When this returns null while flag 9 is enabled, setupUrlLimiter logs an error instead of
     * scheduling a download.
     */
    abstract fun getUrlLimiterConfigRemoteUrl(): String?

    abstract fun getActivityClass(): Class<out Activity>

    /**
     * Names the file log that Koin's named module gives as the file logger.
     */
    abstract fun getLogName(): String

    /**
     * Clears the cookies and the stored session data when the feature flag is enabled.
     */
    fun clearCookiesIfEnabled() {
        if (FeatureFlag.isEnabled(8, this)) {
            // Devices below Lollipop fall back to the older synchronous removeAllCookie call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null)
            } else {
                CookieManager.getInstance().removeAllCookie()
            }

            // Resolves SessionManager through Koin, so this call depends on initKoin having run
            // first.
            localStorage.clearSession()
        }
    }

    fun configureCrashlytics() {
        if (!FeatureFlag.isEnabled(4, this)) {
            return
        }

        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(true)

        val config = ApiConfig.getInstance()

        crashlytics.setCustomKey("userAgent", config.getUserAgent(this))

        // Can return null when no WebView package is available, which is recorded as "unknown".
        val webViewInfo = WebViewCompat.getCurrentWebViewPackage(this)

        if (webViewInfo != null) {
            crashlytics.setCustomKey("webViewPackageInfo", webViewInfo.packageName + " " + webViewInfo.versionName)
        } else {
            crashlytics.setCustomKey("webViewPackageInfo", "unknown")
        }
    }

    fun configureImageLoader() {
        // Unlike the other setup steps, this returns when its flag is enabled, so the web session
        // is configured only when flag 5 is off.
        if (FeatureFlag.isEnabled(5, this)) {
            return
        }

        // Configures the web session of the base url.
        val baseUrl = ApiConfig.getInstance().getBaseUrl()
        // The session for the base URL from ApiConfig gets both its page cache and its image cache
        // turned off.
        val session = WebSessionManager.obtainSession(NuaLocation(baseUrl), this)
        session.setCacheEnabled(false)
        session.setImageCacheEnabled(false)
    }

    fun initKoin() {
        startKoin {
            // Binds this application as Koin's Android context, and the file logger module is
            // built with the subclass's log name.
            androidContext(this@BaseApplication)
            modules(
                AppModules.coreModule,
                AppModules.fileLoggerModuleProvider(getLogName()),
                AppModules.mainHandlerModule
            )
        }
    }

    fun setupDebugLogging() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        // The tree is planted unconditionally, and reading fileLogger here resolves through Koin.
        Timber.plant(CrashlyticsTree(crashlytics, fileLogger))

        if (FeatureFlag.isEnabled(16, this)) {
            // This is process-wide and affects every WebView created later, not only existing
            // ones.
            WebView.setWebContentsDebuggingEnabled(true)
            Timber.i("webContentsDebugging=enabled")
        }
    }

    /**
     * Schedules the download of the restricted urls config from the url
     * returned by [getUrlLimiterConfigRemoteUrl].
     */
    fun setupUrlLimiter() {
        if (!FeatureFlag.isEnabled(9, this)) {
            return
        }
        val remoteConfigUrl = getUrlLimiterConfigRemoteUrl()
        if (remoteConfigUrl != null) {
            // Hands the work to WorkManager, tied to the process lifecycle owner rather than to
            // any activity.
            UrlLimiterDownloader.enqueueDownload(
                ProcessLifecycleOwner.get(),
                remoteConfigUrl,
                WorkManager.getInstance(this)
            )
        } else {
            Timber.e("FeatureFlag.RESTRICTED_URLS is enabled, but `NuaApplication#urlLimiterConfigRemoteUrl` is missing")
        }
    }

}
