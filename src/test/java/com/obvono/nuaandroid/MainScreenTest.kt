/*
 * Tests MainActivity's page session: the scripts it runs in the page once a page finishes, and how
 * their answers set the menu button, Up arrow and login state. It also covers the error and retry
 * views, a traced visit and a refused start URL. Scripts are read from the recording WebView, and
 * an answer is given by calling the callback recorded with a script. waitFor { true } runs the
 * main looper just once, so posted work is done before the next check.
 */
package com.obvono.nuaandroid

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import app.location.MenuItem
import app.location.MenuItemSession
import app.security.RestrictedUrlException
import app.session.HostedSessionRegistry
import app.session.LoginState
import app.turbo.TurboVisitor
import com.google.firebase.perf.FirebasePerformance
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {

    /**
     * The intentUrl extra is added only when a URL is given; otherwise the activity starts at its
     * default location.
     */
    private fun main(url: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { url?.let { putExtra("intentUrl", it) } }).setup().get()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility
    private fun MainActivity.scripts() = turbolinksSession.webView.scripts()
    /**
     * The first recorded script with this exact text; it must have been run with a callback.
     */
    private fun MainActivity.callback(script: String) = scripts().first { it.first == script }.second!!
    private fun MainActivity.finishPage() = turbolinksSession.webView.finishPage().also { waitFor { true } }

    @Test
    fun finishedPageAsksTheSiteWhoIsLoggedInForTheMenuAndShowsThePage() {
        val main = main()
        // The page stays hidden until its first page finishes.
        assertEquals(View.INVISIBLE, main.shown(R.id.turbolinks_view))
        main.finishPage()

        // The login check is run before the menu request, in that order and nothing else.
        assertEquals(listOf("TurbolinksAdapter.isLoggedIn();", "TurbolinksAdapter.buildMenu();"), main.scripts().map { it.first })
        assertEquals(View.VISIBLE, main.shown(R.id.turbolinks_view))
        assertEquals(View.INVISIBLE, main.shown(R.id.loadingView))

        // A null menu answer still shows the menu button and hides the page's back button.
        main.callback("TurbolinksAdapter.buildMenu();").onReceiveValue("null")
        waitFor { true }
        assertEquals(View.VISIBLE, main.mMenuBtn.visibility)
        assertEquals("TurbolinksAdapter.hideBackButton();", main.scripts().last().first)
    }

    @Test
    fun aHostedAppNotOnNuaUsesItsOwnSessionAndAsksForItsSiteConfiguration() {
        val item = MenuItem("link", "Care", site.baseUrl() + "care", MenuItem.VIEW_TYPE_NORMAL, "care",
            true, false, false, null, null, "other")
        val hosted = MenuItemSession(item, app).also { HostedSessionRegistry.getInstance().sessions += it }
        val intent = Intent(app, MainActivity::class.java).putExtra("intentUrl", site.baseUrl() + "care").putExtra("fullReload", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // For this URL the activity takes over the hosted item's own session instead of making a
        // new one.
        assertSame(hosted.getSession(), main.turbolinksSession)

        main.finishPage()
        main.finishPage()
        // The fullReload extra causes one reload across two page finishes, not one for each
        // finish.
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
        assertEquals(listOf("TurbolinksAdapter.siteConfiguration();", "TurbolinksAdapter.showInAppMessage();"),
            main.scripts().map { it.first }.distinct())

        // An empty site configuration leaves the menu button hidden and shows the Up arrow.
        main.callback("TurbolinksAdapter.siteConfiguration();").onReceiveValue("{}")
        waitFor { true }
        assertEquals(View.INVISIBLE, main.mMenuBtn.visibility)
        assertTrue(main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun comingBackToTheRestoredPageOnlyChecksWhetherTheSessionExpired() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView
        // A restart after the first start runs no script.
        controller.pause().stop().restart()
        assertTrue(webView.scripts().isEmpty())
        controller.start().resume().pause().stop().restart()
        // A later return only asks the page to reload if its session expired, and it loads no new
        // URL.
        assertEquals("TurbolinksAdapter.reloadIfSessionExpired()", webView.scripts().single().first)
        assertEquals(site.baseUrl(), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun isLoggedInAnswerSetsTheLoginStateAndLoggingOutEndsThePageAndHostedSessions() {
        val main = main()
        main.finishPage()
        val isLoggedIn = main.callback("TurbolinksAdapter.isLoggedIn();")

        isLoggedIn.onReceiveValue("""{"data":{"result":true}}""")
        assertTrue(LoginState.getInstance().isLoggedIn)
        // An answer without a result leaves the login state as it was.
        isLoggedIn.onReceiveValue("""{"data":{}}""")
        assertTrue(LoginState.getInstance().isLoggedIn)

        val item = MenuItem("link", "Care", "https://care.example.org/", 0, "care", false, false, false, null, null, null)
        HostedSessionRegistry.getInstance().sessions += MenuItemSession(item, app)
        // A false result logs out: the page's logout script runs and every hosted session is
        // dropped.
        isLoggedIn.onReceiveValue("""{"data":{"result":false}}""")
        waitFor { true }
        assertFalse(LoginState.getInstance().isLoggedIn)
        assertEquals("TurbolinksAdapter.logout();", main.scripts().last().first)
        assertTrue(HostedSessionRegistry.getInstance().sessions.isEmpty())
    }

    @Test
    fun errorsShowTheirMessageAndRetryVisitsAgain() {
        val main = main()
        val session = main.turbolinksSession
        fun message() = main.findViewById<TextView>(R.id.error_label).text.toString()

        session.visitRequestFailedWithStatusCode("visit-1", 403)
        waitFor { true }
        assertEquals(app.getString(R.string.error_occurred_403), message())
        assertEquals(View.VISIBLE, main.shown(R.id.error_view))
        assertEquals(View.GONE, main.shown(R.id.loadingView))
        session.visitRequestFailedWithStatusCode("visit-2", 404)
        waitFor { true }
        assertEquals(app.getString(R.string.error_occurred_404), message())
        // An error code with no message of its own shows the unknown-error text.
        shadowOf(session.webView).webViewClient.onReceivedError(session.webView, -2, "no host", session.location)
        waitFor { true }
        assertEquals(app.getString(R.string.error_occurred_unknown), message())

        // Loading a blank page first lets the retry's own load show as the last loaded URL.
        session.webView.loadUrl("about:blank")
        main.findViewById<View>(R.id.retryButton).performClick()
        // Retry swaps the error view for the loading view and visits the base URL again.
        assertEquals(View.VISIBLE, main.shown(R.id.loadingView))
        assertEquals(View.GONE, main.shown(R.id.error_view))
        assertEquals(site.baseUrl(), shadowOf(session.webView).lastLoadedUrl)
    }

    @Test
    fun aVisitorGivenATrackerRecordsItsVisitsRequest() {
        val visitor = TurboVisitor(app, "tracked", FirebasePerformance())
        visitor.visit(site.baseUrl(), "advance")
        visitor.visitStarted("visit-1", true)
        // Kept before completion, so the recorded URL and status can be read afterwards.
        val request = visitor.activeRequest!!
        visitor.visitRequestCompleted("visit-1")
        assertEquals(site.baseUrl() to 200, request.url to request.httpResponseCode)
    }

    @Test
    fun aRestrictedLocationThrowsBeforeAnythingLoads() {
        val intent = Intent(app, MainActivity::class.java).putExtra("intentUrl", "https://elsewhere.test/page")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // The failure may reach the test wrapped, so the whole cause chain is searched.
        val thrown = assertThrows(Throwable::class.java) { controller.setup() }
        assertTrue(generateSequence(thrown) { it.cause }.any { it is RestrictedUrlException })
        // The refusal comes before the WebView has loaded anything.
        assertNull(shadowOf(controller.get().turbolinksSession.webView).lastLoadedUrl)
    }
}
