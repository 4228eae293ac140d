/*
 * Checks how the splash screen reacts to the WebView package the device reports. An unsupported
 * package keeps the splash open with a dialog fragment that carries a status, and a supported one
 * goes on to MainActivity. Each test fakes the package with webView before building the splash,
 * because the check runs during setup. Where an update should be possible, the test first
 * registers a store activity with storeCanUpdate. The dialog helpers read the latest AlertDialog
 * and press its buttons, and the next started activity then shows where the splash went.
 */
package com.obvono.nuaandroid

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.menu.adapter.UnsupportedWebViewDialogFragment
import app.session.UrlLimiterHolder
import app.state.WebViewStatus
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import com.obvono.nuaandroid.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

class SplashTest : AppTest() {

    /**
     * A null name sets no package at all, which is how the first case reaches
     * MISSING_WEB_VIEW_PACKAGE.
     */
    private fun webView(name: String?, version: String) =
        ShadowWebView.setCurrentWebViewPackage(name?.let { PackageInfo().apply { packageName = it; versionName = version } })

    private fun splash(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    private fun storeCanUpdate() {
        // An activity of the store package that accepts https VIEW intents, so an update link can
        // resolve; without it the splash shows the no-store dialog of the last test.
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.text() = findViewById<TextView>(R.id.text_view)!!.text.toString()
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        // waitFor gets a condition that already holds, so the caller reads results right after
        // that one waitFor step.
        waitFor { true }
    }

    @Test
    fun eachUnsupportedWebViewShowsTheDialogWithItsStatusAndHoldsTheSplash() {
        // Worked cases: 51.0.2704.90 is too old for both the Chrome and the WebView package while
        // 52.0.2743.98 below passes, a two-part Chrome version is UNMATCHED_VERSION, and an
        // unknown package name is refused even at version 120.
        val cases = listOf(
            Triple(null, "", WebViewStatus.MISSING_WEB_VIEW_PACKAGE),
            Triple("org.example.browser", "120.0.1.2", WebViewStatus.UNKNOWN_WEB_VIEW_PACKAGE),
            Triple("com.android.chrome", "120.0", WebViewStatus.UNMATCHED_VERSION),
            Triple("com.android.chrome", "51.0.2704.90", WebViewStatus.CHROME_VERSION_TOO_OLD),
            Triple("com.android.webview", "51.0.2704.90", WebViewStatus.WEB_VIEW_VERSION_TOO_OLD)
        )
        for ((name, version, status) in cases) {
            webView(name, version)
            val splash = splash()
            val fragment = splash.supportFragmentManager.findFragmentByTag("UNSUPPORTED_WEB_VIEW_TAG")
            // The package name is the failure message, so a failing case names itself; a missing
            // fragment fails the cast before the comparison runs.
            assertEquals(name, status, (fragment as UnsupportedWebViewDialogFragment).webViewStatus)
            assertNull(name, shadowOf(splash).nextStartedActivity)
        }
        webView("com.android.chrome", "52.0.2743.98")
        val url = site.baseUrl() + "inbox"
        val splash = splash(Intent(app, SplashActivity::class.java).putExtra("url", url))
        assertNull(splash.supportFragmentManager.findFragmentByTag("UNSUPPORTED_WEB_VIEW_TAG"))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(url, UrlLimiterHolder.url.toString())
        // The holder is shared, so clearing it keeps this url out of later tests.
        UrlLimiterHolder.url = null
    }

    @Test
    fun oldChromeWithAStoreOffersUpdateWhichOpensTheStoreAndHoldsTheSplash() {
        storeCanUpdate()
        webView("com.android.chrome", "51.0.2704.90")
        val splash = splash()
        val dialog = dialog()
        assertEquals(app.getString(R.string.update_chrome_request), dialog.text())
        assertEquals(app.getString(R.string.update_web_view_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        // nextStartedActivity takes started intents one at a time, so the null after the store
        // intent proves MainActivity was not started as well.
        val store = shadowOf(splash).nextStartedActivity
        assertEquals("https://play.google.com/store/apps/details?id=com.android.chrome", store.dataString)
        assertEquals("com.android.vending", store.`package`)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun oldWebViewWithAStoreOffersSkipWhichOpensTheMainActivity() {
        storeCanUpdate()
        webView("com.google.android.webview", "51.0.2704.90")
        val splash = splash()
        val dialog = dialog()
        assertEquals(app.getString(R.string.update_web_view_request), dialog.text())
        assertEquals(app.getString(R.string.skip_update_web_view_button), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutAStoreOnlyContinueIsOfferedAndItOpensTheMainActivity() {
        webView("com.google.android.webview", "51.0.2704.90")
        // Recreated once, so a single fragment proves the dialog was restored rather than added a
        // second time.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().recreate().get()
        assertEquals(1, splash.supportFragmentManager.fragments.size)
        val dialog = dialog()
        assertEquals(app.getString(R.string.cannot_update_web_view), dialog.text())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        assertEquals(app.getString(R.string.continue_lbl), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
