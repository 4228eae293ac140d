/*
 * Tests the sliding menu that the page's buildMenu message builds, the rules MenuStore uses to
 * accept a menu and match URLs, and what each kind of menu row does. Each test builds its menu as
 * JSON through item, link, section and menu, and menu stamps every result later than the one
 * before it. Main screens opened through openMain are torn down after each test, and the store's
 * menu is put back as it was when the test instance was made.
 */
package com.obvono.nuaandroid

import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.belmetra.HostedAppActivity
import app.session.HostedSessionRegistry
import app.session.JavascriptBridge
import app.session.MenuStore
import app.state.FlagStore
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Observer
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

class MenuTest : AppTest() {
    /**
     * The app-wide store; tests here change it directly, so restoreMenu must put its menu back.
     */
    private val store = MenuStore.instance
    private val base get() = site.baseUrl()
    /**
     * Read when JUnit makes the instance for a test, so it holds the menu from before that test's
     * changes.
     */
    private val before = store.menu

    private val screens = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Each controller is kept so that restoreMenu can run the screen through pause, stop and
     * destroy.
     */
    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()

    /** Main screens left resumed would stay observers of the app's stores in later tests. */
    @After
    fun restoreMenu() {
        // Pausing lets BaseWebActivity unregister its network receiver before the screen is
        // stopped and destroyed.
        screens.forEach { it.pause().stop().destroy() }
        store.menu = before
    }

    /**
     * Each extra pair becomes a key of the row's JSON; a pair with the same key as an earlier one
     * overwrites it.
     */
    private fun item(type: String, title: String, vararg fields: Pair<String, Any>) =
        JSONObject().put("type", type).put("title", title).apply { fields.forEach { put(it.first, it.second) } }

    private fun link(title: String, url: String, vararg more: Pair<String, Any>) = item("link", title, "url" to url, *more)

    /**
     * fixToBottom puts the section in the footer list. With hideTitle the header gets no row of
     * its own ("More" and "Legal" below), but its items still get rows.
     */
    private fun section(title: String, vararg items: JSONObject, footer: Boolean = false, hideTitle: Boolean = false) =
        item("header", title, "fixToBottom" to footer, "hideTitle" to hideTitle, "items" to JSONArray(items.toList()))

    /**
     * The timestamp is max(++stamp, now), and it is stored back into stamp, so calls in the same
     * millisecond still rise: with stamp 1000 and a clock at 1000, two calls give 1001 and then
     * 1002.
     */
    private fun menu(vararg sections: JSONObject) =
        JSONObject().put("timestamp", maxOf(++stamp, System.currentTimeMillis()).also { stamp = it }).put("menu", JSONArray(sections.toList()))

    /** The rows, once the looper's clock has moved on to a frame (and so a layout). */
    private fun rows(main: MainActivity, list: Int): List<View> {
        // Each round advances the looper clock by 20 ms so that a frame, and with it a layout, can
        // run; the wait ends once the list has at least one child.
        var rv: RecyclerView? = null
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); rv = main.findViewById(list); rv!!.childCount > 0 }
        // Only rows the list has laid out are returned, which is why the first test asks for a
        // tall screen.
        return (0 until rv!!.childCount).map { rv!!.getChildAt(it) }
    }

    private val View.label get() = findViewById<TextView>(R.id.label).text.toString()

    @Test
    @Config(qualifiers = "h1200dp") // room for every row
    fun pageMenuBecomesTheSlidingMenuWhoseRowsOpenTheirPages() {
        // A 4x4 PNG served by the site, so the Records row has an icon that can load.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        site.addFile("icons/records.png", "image/png", png.toByteArray())
        // The same site under another host name, so this URL's authority differs from base.
        val hosted = base.replace("127.0.0.1", "localhost") + "pharmacy"
        val main = openMain()
        main.webView.finishPage()
        val nua = shadowOf(main.webView).getJavascriptInterface("nua") as JavascriptBridge

        val data = menu(
            section("Care",
                link("Records", base + "records", "icon" to base + "icons/records.png"),
                link("Pharmacy", hosted, "handle_id" to "pharmacy"),
                link("Pharmacy again", "$hosted/2", "handle_id" to "pharmacy"),
                link("Partner", "https://partner.example.org/", "handle_id" to "partner", "open_in_browser" to true)),
            section("More", link("Letters", base + "letters"), hideTitle = true),
            section("Support", link("Help", base + "help"), footer = true),
            section("Legal", link("Terms", base + "terms"), footer = true, hideTitle = true))
        // The menu goes in as a page message. The app then evaluates
        // TurbolinksAdapter.buildMenu(), and the test answers that call through its callback
        // before the menu button appears.
        nua.postMessage(JSONObject().put("name", "buildMenu").put("data", data).toString())
        val buildMenu = { main.webView.scripts().find { it.first == "TurbolinksAdapter.buildMenu();" } }
        waitFor { buildMenu() != null }
        buildMenu()!!.second!!.onReceiveValue("null")
        waitFor { main.mMenuBtn.visibility == View.VISIBLE }
        // Both pharmacy links share one handle_id and give one session. Partner opens in the
        // browser and gets none, and Records has no handle_id.
        assertEquals(listOf("pharmacy"), HostedSessionRegistry.getInstance().sessions.map { it.menuItem.handleId })

        main.mMenuBtn.performClick()
        assertTrue(main.mMenuPresenter.slidingMenu.isMenuShowing)
        val rows = rows(main, R.id.menu_list)
        // The hidden "More" header is missing, and the footer sections go to the footer list
        // instead.
        assertEquals(listOf("Care", "Records", "Pharmacy", "Pharmacy again", "Partner", "Letters"), rows.map { it.label })
        assertEquals(listOf("Support", "Help", "Terms"), rows(main, R.id.footer_list).map { it.label })
        // The icon turns visible only once the image has been fetched from the site, so the test
        // waits for it.
        waitFor { rows[1].findViewById<ImageView>(R.id.icon).visibility == View.VISIBLE }

        // Row 2 is Pharmacy, a hosted link, so it opens HostedAppActivity at its URL.
        rows[2].performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(HostedAppActivity::class.java.name, opened.component!!.className)
        assertEquals(hosted, opened.getStringExtra("intentUrl"))
    }

    @Test
    fun onlyStrictlyNewerMenusAreTakenAndObserversHearOnlyOfRealChanges() {
        var told = 0
        val observer = Observer { _, _ -> told++ }
        store.addObserver(observer)
        try {
            // The first menu's stamp is time; the two menu() calls below push stamp up, so the
            // call at 713 is later than time+1.
            val first = menu(section("Care", link("Records", base)))
            val time = first.getLong("timestamp")
            store.updateMenu(first)
            // The same content with a newer stamp is taken, but it tells no observer because
            // nothing changed.
            store.updateMenu(JSONObject(first.toString()).put("timestamp", time + 1))
            assertEquals(1, told)
            // Neither time+1 nor time is strictly newer than the stored time+1, so both are
            // refused.
            store.updateMenu(menu(section("Other")).put("timestamp", time + 1))
            store.updateMenu(menu(section("Other")).put("timestamp", time))
            // menuItems lists header titles and link titles in a single list.
            assertEquals(listOf("Care", "Records"), store.menu!!.menuItems.map { it.title })
            store.updateMenu(menu(section("Other")))
            assertEquals(2, told)
            assertEquals(listOf("Other"), store.menu!!.menuItems.map { it.title })
        } finally {
            store.deleteObserver(observer)
        }
    }

    @Test
    fun menuUrlsMatchByAuthorityAndPathAndOnlyTheFirstLinkIsTheRoot() {
        store.updateMenu(menu(
            section("Care", link("Home", base + "home"), link("Records", base + "records")),
            section("Support", link("Help", base + "help"), footer = true)))
        // The query is ignored when matching, and only the first link ("Home") counts as the root.
        assertTrue(store.matchesFirstMenuItem(base + "home?tab=2"))
        assertFalse(store.matchesFirstMenuItem(base + "records"))
        // The fragment is ignored, footer links count, and the path must be equal: records/2 is
        // not records.
        assertTrue(store.containsMenuUrl(base + "records#top"))
        assertTrue(store.containsMenuUrl(base + "help"))
        assertFalse(store.containsMenuUrl(base + "records/2"))
        assertFalse(store.containsMenuUrl(base.replace("127.0.0.1", "localhost") + "records"))

        // The first link's URL has a space in its host, so no first-link match is made even though
        // the second link is base; containsMenuUrl still finds it.
        store.updateMenu(menu(section("Care", link("Bad", "http://bad host/"), link("Home", base))))
        assertFalse(store.matchesFirstMenuItem(base))
        assertTrue(store.containsMenuUrl(base))
        // With no menu, nothing matches.
        store.menu = null
        assertFalse(store.matchesFirstMenuItem(base) || store.containsMenuUrl(base))
    }

    @Test
    fun rowsActByKindTheLinkGoesHomeAndFlagTwoPutsTheMenuOnTheRight() {
        // The flag is read while the screen is created, so it is set only for that and restored in
        // finally, leaving the flag as AppTest's other tests expect it.
        FlagStore.flags[2] = true
        val main = try {
            openMain()
        } finally {
            FlagStore.flags[2] = false
        }
        assertEquals(Gravity.END, (main.findViewById<View>(R.id.menu_frame).layoutParams as FrameLayout.LayoutParams).gravity)
        // A jsAction row whose url is the script it runs.
        store.updateMenu(menu(section("Care", item("jsAction", "Chat", "url" to "openChat();"))))
        main.mMenuBtn.performClick()
        val rows = rows(main, R.id.menu_list)
        // Row 0 is the header and does nothing; row 1 runs the script once, as the count shows.
        rows[0].performClick()
        rows[1].performClick()
        assertEquals("openChat();", main.webView.scripts().last().first)
        assertEquals(1, main.webView.scripts().count { it.first == "openChat();" })

        // The menu link restarts the main screen at base as a new task and clears the old one.
        main.findViewById<View>(R.id.menu_link).performClick()
        val home = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(base, home.getStringExtra("intentUrl"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
    }

    companion object {
        /**
         * Kept in the companion so that the stamps keep rising across the separate instances JUnit
         * makes for each test.
         */
        private var stamp = System.currentTimeMillis()
    }
}
