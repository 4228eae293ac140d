/*
 * Exercises the hosted app screen and the sign-in code it depends on: opening it from the menu,
 * failing to get a code, sending forced or outside URLs to the browser, SSL errors, bridge
 * messages and a link the app was started with. The site server plays the backend. signIn() gives
 * it a session and a provider code and stores the matching session keys, so the code request made
 * for the item succeeds and the code is added after the item's URL. Many results are read off the
 * shadow app's queue of started activities, and each call to started() takes one intent off that
 * queue.
 */
package com.obvono.nuaandroid

import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.belmetra.AppWebViewClient
import app.belmetra.ChooserChromeClient
import app.belmetra.HostedAppActivity
import app.location.MenuItem
import app.location.MenuItemSession
import app.session.HostedSessionRegistry
import app.session.MenuStore
import app.session.UrlOpener
import app.session.jsbridge.JavascriptBridge
import app.state.ApiConfig
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import com.obvono.nuaandroid.activities.SplashActivity
import com.obvono.nuaandroid.services.UrlLimiter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

class HostedAppTest : AppTest() {
    /**
     * Ends in code= so the fetched code is added straight onto it; with the code C0DE this gives
     * the URL the hosted screen loads.
     */
    private val hostedUrl = "https://records.example.org/sso?code="
    /**
     * The item asks for authentication before loading and names the provider whose code is
     * fetched, which is what sends opening it through the code request.
     */
    private val itemJson = """{"type": "link", "title": "Records", "url": "$hostedUrl", "handle_id": "records",
        "authenticate_before_load": true, "authentication_code_provider": "records"}"""
    /**
     * Looked up on each use, because Koin is started by the app and stopped after every test.
     */
    private val limiter get() = GlobalContext.get().get<UrlLimiter>()

    /**
     * Three things must agree for a code request to succeed: the site's session, the site's code
     * for this provider, and the session key and id held in secure storage.
     */
    private fun signIn() {
        site.addSession("sid", "abc")
        site.addProviderCode("records", "C0DE")
        storeSecure(app, "sessionKey" to "sid", "sessionId" to "abc")
    }

    /**
     * Registers a session for the item and then builds the screen; each call adds one more session
     * to the registry.
     */
    private fun openHosted(url: String = hostedUrl + "C0DE"): HostedAppActivity {
        HostedSessionRegistry.getInstance().sessions.add(MenuItemSession(MenuItem(JSONObject(itemJson)), app))
        val intent = Intent(app, HostedAppActivity::class.java).putExtra("intentUrl", url)
        return Robolectric.buildActivity(HostedAppActivity::class.java, intent).setup().get()
    }

    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The hosted app activity that was started, once the site has answered. */
    private fun opened(): Intent {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return started().also { assertEquals(HostedAppActivity::class.java.name, it.component!!.className) }
    }

    /**
     * Takes the next started intent off the queue, or null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Takes the next intent even when it is not a browser view, and returns null in that case.
     */
    private fun browsed(): String? = started()?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun hostedMenuItemOpensTheHostedAppWithTheSitesCode() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A header at position 0 with the hosted item below it, stamped with the current time.
        MenuStore.instance.updateMenu(JSONObject("""{"timestamp": ${System.currentTimeMillis()},
            "menu": [{"type": "header", "title": "Apps", "items": [$itemJson]}]}"""))
        main.mMenuBtn.performClick()
        looper.idle()
        val list = main.findViewById<RecyclerView>(R.id.menu_list)
        // Without a measure and layout pass the list has no view holders; position 1 is the item
        // under the header.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val intent = opened()
        assertEquals(hostedUrl + "C0DE", intent.getStringExtra("intentUrl"))
        // The main screen finishes only after a delay, so the looper is run past it before the
        // check below.
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(main.isFinishing) // a menu URL replaces the stack

        val hosted = Robolectric.buildActivity(HostedAppActivity::class.java, intent).setup().get()
        val web = shadowOf(hosted.webView)
        assertEquals(hostedUrl + "C0DE", web.lastLoadedUrl)
        assertTrue(web.webViewClient is AppWebViewClient && web.webChromeClient is ChooserChromeClient)
        // A download inside the hosted app is handed on to a newly started screen through its url
        // extra.
        web.downloadListener.onDownloadStart("https://records.example.org/letter.pdf", "", "", "application/pdf", 1)
        assertEquals("https://records.example.org/letter.pdf", started().getStringExtra("url"))
        // Back steps back in the page's history while it has any; with none left, Back closes the
        // screen.
        web.setCanGoBack(true)
        hosted.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        hosted.onBackPressed()
        assertTrue(hosted.isFinishing)
    }

    @Test
    fun withoutACodeNothingOpens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each case resets the toasts, sets up its failure, asks for the item's URL with a code,
        // and expects exactly the one toast for a code that could not be fetched.
        val fails = { setUp: () -> Unit ->
            ShadowToast.reset()
            setUp()
            UrlOpener(main, true, "records", false).openUrlWithAuth(hostedUrl, limiter)
            waitFor { ShadowToast.shownToastCount() == 1 }
            assertEquals(app.getString(R.string.unable_to_fetch_authentication_code), ShadowToast.getTextOfLatestToast())
        }
        fails {} // no stored session
        fails { site.addSession("sid", "abc"); storeSecure(app, "sessionKey" to "sid", "sessionId" to "abc") } // no code: success false
        fails { // not JSON
            // Served under the html/ prefix at the code request's path, so the answer to that
            // request is an HTML page.
            site.addFile("html/api/v1/authentication_codes/new.json", "text/html", "<html>".toByteArray())
            // The base URL is moved under html/ and the API config is read again, so the next code
            // request goes to the HTML file.
            app.getSharedPreferences("dev-settings", 0).edit().putString("KEY_BASE_URL", site.baseUrl() + "html/").commit()
            ApiConfig.init(app, app.getDefaultUrl())
        }
        fails { site.stop() } // network error
        // None of the four failures started any screen.
        assertNull(started())
    }

    @Test
    fun forcedOrDisallowedUrlsGoToTheBrowser() {
        val hosted = openHosted()
        val web = hosted.webView
        // With the last argument true, the URL goes to the browser as it is, without a code being
        // fetched.
        UrlOpener(hosted, false, "records", true).openUrlWithAuth(hostedUrl, limiter)
        assertEquals(hostedUrl, browsed())
        // A URL outside the hosted item opens in the browser.
        UrlOpener(hosted, false, "", false).openUrl("https://elsewhere.com/", limiter)
        assertEquals("https://elsewhere.com/", browsed())
        // Links to other hosts leave the WebView and open in the browser, while a link on the
        // item's own host returns false and loads in place.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://elsewhere.com/a"))
        assertEquals("https://elsewhere.com/a", browsed())
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://records.example.org/b"))
        // a window the page's script opens gets its own URL, not the link last touched
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://elsewhere.com/c"))
        // The chrome client puts the WebView for the new window into this transport.
        val transport = web.WebViewTransport()
        // True means the window is handled by the app, and opening it starts no activity by
        // itself.
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, false, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        assertNull(started())
        val window = transport.webView
        // The new window's own client sends its first outside URL to the browser, not the anchor
        // set above.
        assertTrue(shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, "https://elsewhere.com/d"))
        assertEquals("https://elsewhere.com/d", browsed())
    }

    @Test
    fun sslErrorDialogOnlyCancels() {
        val web = openHosted().webView
        val decisions = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { decisions += "proceed" }
            override fun cancel() { decisions += "cancel" }
        }
        // The same certificate is reused for both errors; only the error code differs.
        val certificate = SslCertificate("records.example.org", "ca", "2020-01-01", "2021-01-01")
        for (error in listOf(SslError.SSL_EXPIRED, SslError.SSL_UNTRUSTED)) {
            shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(error, certificate, hostedUrl))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The proceed button is hidden, so cancel is the only way out of the dialog.
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // Running the looper lets the dialog's dismissal and the handler call happen before
            // the next error is raised.
            looper.idle()
        }
        // Both errors were cancelled and nothing proceeded.
        assertEquals(listOf("cancel", "cancel"), decisions)
    }

    @Test
    fun consolidatedAppMessagesDriveTheToolbar() {
        val hosted = openHosted()
        // The page reaches the app through the interface registered under this name; messages are
        // JSON with a name and optional data.
        val bridge = shadowOf(hosted.webView).getJavascriptInterface("consolidatedApp") as JavascriptBridge
        // True when the toolbar shows its Up arrow.
        val upShown = { hosted.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0 }

        bridge.postMessage("""{"name": "showBackButton"}""")
        assertTrue(upShown())
        // Showing the back button also hides the menu button.
        assertEquals(View.GONE, hosted.mMenuBtn.visibility)
        bridge.postMessage("""{"name": "hideBackButton", "data": {"result": true}}""")
        assertFalse(upShown())
        bridge.postMessage("""{"name": "showMenuButton"}""")
        assertEquals(View.VISIBLE, hosted.mMenuBtn.visibility)
        bridge.postMessage("""{"name": "setTitle", "data": {"title": "Letters"}}""")
        assertEquals("Letters", hosted.findViewById<TextView>(R.id.title_text).text.toString())
        bridge.postMessage("""{"name": "returnToDashboard"}""")
        val dashboard = started()
        assertEquals(MainActivity::class.java.name, dashboard.component!!.className)
        // The flags must be exactly these two, so the dashboard replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.flags)
        assertTrue(dashboard.getBooleanExtra("showMenuIcon", false))
    }

    @Test
    fun firstPageFinishedOpensTheLinkTheAppWasStartedWith() {
        signIn()
        // Creating the splash screen with a url extra records the link to open later; the screens
        // it starts are dropped on the next line.
        Robolectric.buildActivity(SplashActivity::class.java, Intent().putExtra("url", "https://records.example.org/letters?code=")).create()
        shadowOf(app).clearNextStartedActivities()
        val hosted = openHosted()
        hosted.webView.finishPage()
        // On the first page finish the recorded link is opened with a freshly fetched code added.
        assertEquals("https://records.example.org/letters?code=C0DE", opened().getStringExtra("intentUrl"))
        hosted.webView.finishPage() // only once
        // Runs the looper for a second, so a delayed second open would have shown up below.
        looper.idleFor(Duration.ofSeconds(1))
        assertNull(started())
    }
}
