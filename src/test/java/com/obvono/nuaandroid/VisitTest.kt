/*
 * Tests where visits from the main screen lead, by reading the next activity each one starts. The
 * visits come from three sources: links the Turbolinks session proposes, VisitAction objects run
 * directly with a session and a fresh UrlLimiter, and actions published on the navigation bus.
 * Each action is checked for the intent it starts, its extras and flags, and which MainActivity
 * instances it finishes. Where an action looks at other screens, several main screens are built in
 * order first. Flag tests switch a FlagStore flag off and restore it in a finally so later tests
 * see it on.
 */
package com.obvono.nuaandroid

import android.content.Intent
import app.belmetra.HostedAppActivity
import app.location.MenuItem
import app.location.MenuItemSession
import app.location.VisitAction
import app.mail.createMailIntent
import app.session.HostedSessionRegistry
import app.session.NavigationEventBus
import app.state.FlagStore
import app.turbo.TurboVisitor
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import com.obvono.nuaandroid.activities.NuaCommunicationsActivity
import com.obvono.nuaandroid.activities.common.FileViewActivity
import com.obvono.nuaandroid.services.UrlLimiter
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class VisitTest : AppTest() {
    private val base get() = site.baseUrl()

    /**
     * The url, when given, goes in the intentUrl extra, which the tests also read back from
     * started and current intents.
     */
    private fun main(url: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { url?.let { putExtra("intentUrl", it) } }).setup().get()

    private fun MainActivity.next() = shadowOf(this).nextStartedActivity
    private fun MainActivity.propose(url: String): Intent? {
        // The session hands the proposal to its adapter through a post to the main looper, so the
        // started activity is read only after waitFor.
        turbolinksSession.visitProposedToLocationWithAction(url, "advance")
        waitFor { true }
        return next()
    }

    private fun MainActivity.visit(action: VisitAction, session: TurboVisitor? = turbolinksSession): Intent? {
        // A new UrlLimiter per call, so it uses whatever list is stored at that moment, or the
        // built-in one.
        action.visit(this, session, UrlLimiter(app))
        waitFor { true }
        return next()
    }

    private fun MainActivity.visit(url: String, action: String) = visit(VisitAction(url, action))

    @Test
    fun aProposedLinkOnTheSiteOpensItInANewMainScreen() {
        val next = main().propose(base + "appointments")!!
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(base + "appointments", next.getStringExtra("intentUrl"))
    }

    @Test
    fun mailPhoneCommunicationsDocumentsAndOtherHostsLeaveTheSession() {
        val main = main()
        val mail = main.propose("mailto:a@x.io")!!
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals(Intent.ACTION_SEND, mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val dial = main.propose("tel:+3531234567")!!
        assertEquals(Intent.ACTION_DIAL to "tel:+3531234567", dial.action to dial.dataString)
        val room = main.propose(base + "communications/threads/7")!!
        assertEquals(NuaCommunicationsActivity::class.java.name, room.component!!.className)
        // A path that only begins with communications, without the slash, stays in a main screen.
        assertEquals(MainActivity::class.java.name, main.propose(base + "communications-preferences")!!.component!!.className)
        for (document in listOf("show_document?id=3", "letters/3.pdf")) {
            val file = main.propose(base + document)!!
            assertEquals(FileViewActivity::class.java.name, file.component!!.className)
            assertEquals(base + document, file.getStringExtra("url"))
        }
        val browser = main.propose("https://app.example.org/news")!!
        assertEquals(Intent.ACTION_VIEW to "https://app.example.org/news", browser.action to browser.dataString)

        // From here Robolectric refuses intents that no activity resolves, so with no dialer the
        // call starts nothing and the app shows a toast instead.
        shadowOf(app).checkActivities(true)
        assertNull(main.propose("tel:+3531234567"))
        assertEquals(app.getString(R.string.phone_dialer_not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun communicationsThenAllowListThenTheScreenTheRegistryPicks() {
        val main = main()
        assertEquals(NuaCommunicationsActivity::class.java.name,
            main.visit(base + "communications/7", "modal")!!.component!!.className)
        // A communications URL opens its screen even for a modal action, and a host outside the
        // allow list is handed out as a VIEW intent.
        val denied = main.visit("https://elsewhere.test/x", "advance")!!
        assertEquals(Intent.ACTION_VIEW to "https://elsewhere.test/x", denied.action to denied.dataString)

        val item = MenuItem("link", "Care", base + "care", 0, "care", false, false, false, null, null, null)
        HostedSessionRegistry.getInstance().sessions += MenuItemSession(item, app)
        val json = JSONObject().put("location", base + "care").put("action", "modal").put("fullReload", true)
        // Published on the bus rather than run directly; with a session registered for the care
        // URL, main picks the hosted app screen and carries fullReload over.
        NavigationEventBus.getInstance().publish(VisitAction(json))
        waitFor { true }
        val modal = main.next()
        assertEquals(HostedAppActivity::class.java.name, modal.component!!.className)
        assertTrue(modal.getBooleanExtra("fullReload", false))
    }

    @Test
    fun popHostedAppReplaceAndUnknownActions() {
        val main = main()
        val url = base + "inbox"
        // Equality with both flags means pop starts a fresh task and adds no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.visit(url, "pop")!!.flags)
        // An unknown action starts nothing and leaves main running.
        assertNull(main.visit(url, "jump"))
        assertFalse(main.isFinishing)
        val json = JSONObject().put("location", url).put("action", "hostedApp").put("authenticationCodeProvider", "care")
        assertTrue(main.visit(VisitAction(json))!!.getBooleanExtra("showMenuIcon", false))
        // Replace starts a new main for the same url and finishes the current one.
        assertEquals(url, main.visit(url, "replace")!!.getStringExtra("intentUrl"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun pushBackFinishesScreensAboveTheUrlOrStartsOne() {
        val first = main(base + "inbox")
        val second = main(base + "letters")
        val third = main(base + "settings")
        // The uppercase path still matches the inbox screen, so the two screens above it finish
        // and nothing is started.
        assertNull(third.visit(base + "INBOX", "pushBack"))
        assertTrue(third.isFinishing && second.isFinishing)
        assertFalse(first.isFinishing)
        // No open screen shows help, so pushBack starts one for it.
        assertEquals(base + "help", first.visit(base + "help", "pushBack")!!.getStringExtra("intentUrl"))
    }

    @Test
    fun reloadReplacesTheLocationOrOnlyLogsWithoutSession() {
        val main = main()
        val url = base + "inbox"
        // Without a session, reload starts nothing, and the WebView keeps the base URL it loaded
        // at start.
        assertNull(main.visit(VisitAction(url, "reload"), null))
        assertEquals(base, shadowOf(main.turbolinksSession.webView).lastLoadedUrl)

        assertNull(main.visit(url, "reload"))
        assertEquals(url, shadowOf(main.turbolinksSession.webView).lastLoadedUrl)
        // Reload also writes the url into main's own intent and sets showMenuIcon to false, which
        // the true default shows was put there explicitly.
        assertEquals(url, main.intent.getStringExtra("intentUrl"))
        assertFalse(main.intent.getBooleanExtra("showMenuIcon", true))
    }

    @Test
    fun resetRootStartsARootAndFinishesSiteScreensFromTheTop() {
        val other = main("https://app.example.org/")
        val first = main(base + "inbox")
        val second = main(base + "letters")
        // From the letters screen, resetRoot finishes it and the inbox screen, leaves the screen
        // on another host, and starts a root without clearing the task.
        val root = second.visit(base, "resetRoot")!!
        assertTrue(root.getBooleanExtra("isRootActivity", false) && root.getBooleanExtra("showMenuIcon", false))
        assertEquals(0, root.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertTrue(second.isFinishing && first.isFinishing)
        assertFalse(other.isFinishing)

        // With flag 5 off, resetRoot clears the task through intent flags instead, and the calling
        // screen is not finished.
        FlagStore.flags[5] = false
        try {
            val cleared = other.visit(base, "resetRoot")!!
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, cleared.flags)
            assertFalse(other.isFinishing)
        } finally {
            FlagStore.flags[5] = true
        }
    }

    @Test
    fun mailIntentParsesAddressesSubjectAndBody() {
        // Worked case: addresses come from the upper-case mailto path and the To parameter, cc
        // splits on commas, and subject and body are percent-decoded, so See%20you%3F becomes See
        // you?.
        val chooser = createMailIntent("MAILTO:a@x.io,b@x.io?To=c@x.io&cc=d@x.io,e@x.io&Subject=Next%20visit&body=See%20you%3F")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("a@x.io", "b@x.io", "c@x.io"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("d@x.io", "e@x.io"), mail.getStringArrayExtra(Intent.EXTRA_CC))
        assertEquals("Next visit", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("See you?", mail.getStringExtra(Intent.EXTRA_TEXT))

        val plain = createMailIntent("mailto:a@x.io").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("a@x.io"), plain.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // Absent parameters leave their extras unset rather than empty.
        assertNull(plain.getStringArrayExtra(Intent.EXTRA_CC))
        assertNull(plain.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
