package com.obvono.nuaandroid

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import app.session.ActivityTracker
import app.session.HostedSessionRegistry
import app.session.LoginState
import app.session.MenuStore
import app.session.NavigationEventBus
import app.session.VideoConsultationConfigStore
import app.state.ApiConfig
import app.webview.WebSessionManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import site.SiteServer
import timber.log.Timber

/**
 * Each test runs the app as Robolectric starts it, pointed at a new stand-in site through the app's
 * dev setting, and leaves the app's singletons as a new process would find them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.RecordingWebView::class])
abstract class AppTest {
    val app: NuaApplication get() = ApplicationProvider.getApplicationContext()
    lateinit var site: SiteServer

    @Before
    fun pointAppAtSite() {
        site = SiteServer()
        app.getSharedPreferences("dev-settings", 0).edit().putString("KEY_BASE_URL", site.baseUrl()).commit()
        ApiConfig.init(app, app.getDefaultUrl())
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.43"
        })
    }

    @After
    fun resetApp() {
        site.stop()
        stopKoin()
        Timber.uprootAll()
        WebSessionManager.clearSession()
        HostedSessionRegistry.getInstance().sessions.clear()
        ActivityTracker.getInstance().trackedActivities.clear()
        ActivityTracker.restartPending = true
        LoginState.getInstance().loggedIn = false
        for (store in listOf(LoginState.getInstance(), MenuStore.instance, NavigationEventBus.getInstance(),
                VideoConsultationConfigStore.getInstance())) {
            store.deleteObservers()
        }
        MenuStore.instance.menu = null
        // WorkManager and its constraint trackers belong to a process: a new app starts its own.
        for ((holder, instance) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", Trackers::class.java to "sInstance")) {
            holder.getDeclaredField(instance).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until the condition holds, while other threads answer. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    /** A WebView that keeps every script it is asked to evaluate, with its callback. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            scripts += script to callback
        }
    }
}

fun WebView.scripts() = (shadowOf(this) as AppTest.RecordingWebView).scripts

/** The WebView tells its client that the page it loaded has finished. */
fun WebView.finishPage() = shadowOf(this).webViewClient.onPageFinished(this, shadowOf(this).lastLoadedUrl)
