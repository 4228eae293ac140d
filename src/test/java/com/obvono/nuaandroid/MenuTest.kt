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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Observer
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

class MenuTest : AppTest() {
    private val store = MenuStore.instance
    private val before = store.menu

    private val screens = mutableListOf<ActivityController<MainActivity>>()
    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }.get()

    /** Main screens left resumed would stay observers of the app's stores in later tests. */
    @After
    fun restoreMenu() {
        screens.forEach { it.pause().stop().destroy() }
        store.menu = before
    }

    private fun item(type: String, title: String, vararg fields: Pair<String, Any>) =
        JSONObject().put("type", type).put("title", title).apply { fields.forEach { put(it.first, it.second) } }

    private fun section(title: String, vararg items: JSONObject, footer: Boolean = false, hideTitle: Boolean = false) =
        item("header", title, "fixToBottom" to footer, "hideTitle" to hideTitle, "items" to JSONArray(items.toList()))

    private fun menu(vararg sections: JSONObject) =
        JSONObject().put("timestamp", maxOf(++stamp, System.currentTimeMillis()).also { stamp = it }).put("menu", JSONArray(sections.toList()))

    /** The rows shown, once the looper's clock has moved on far enough for a frame (and so a layout) to come. */
    private fun rows(main: MainActivity, list: Int): List<View> {
        var rv: RecyclerView? = null
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); rv = main.findViewById(list); rv!!.childCount > 0 }
        return (0 until rv!!.childCount).map { rv!!.getChildAt(it) }
    }

    private val View.label get() = findViewById<TextView>(R.id.label).text.toString()

    @Test
    fun pageMenuBecomesTheSlidingMenuWhoseRowsOpenTheirPages() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        site.addFile("icons/records.png", "image/png", png.toByteArray())
        val hosted = site.baseUrl().replace("127.0.0.1", "localhost") + "pharmacy"
        val main = openMain()
        main.webView.finishPage()
        val nua = shadowOf(main.webView).getJavascriptInterface("nua") as JavascriptBridge

        val data = menu(
            section("Care",
                item("link", "Records", "url" to site.baseUrl() + "records", "icon" to site.baseUrl() + "icons/records.png"),
                item("link", "Pharmacy", "url" to hosted, "handle_id" to "pharmacy"),
                item("link", "Pharmacy again", "url" to "$hosted/2", "handle_id" to "pharmacy"),
                item("link", "Partner", "url" to "https://partner.example.org/", "handle_id" to "partner", "open_in_browser" to true)),
            section("Footer", item("link", "Help", "url" to site.baseUrl() + "help"), footer = true, hideTitle = true))
        nua.postMessage(JSONObject().put("name", "buildMenu").put("data", data).toString())
        val buildMenu = { main.webView.scripts().find { it.first == "TurbolinksAdapter.buildMenu();" } }
        waitFor { buildMenu() != null }
        buildMenu()!!.second!!.onReceiveValue("null")
        waitFor { main.mMenuBtn.visibility == View.VISIBLE }
        assertEquals(listOf("pharmacy"), HostedSessionRegistry.getInstance().sessions.map { it.menuItem.handleId })

        main.mMenuBtn.performClick()
        assertTrue(main.mMenuPresenter.slidingMenu.isMenuShowing)
        val rows = rows(main, R.id.menu_list)
        assertEquals(listOf("Care", "Records", "Pharmacy", "Pharmacy again", "Partner"), rows.map { it.label })
        assertEquals(listOf("Help"), rows(main, R.id.footer_list).map { it.label })
        waitFor { rows[1].findViewById<ImageView>(R.id.icon).visibility == View.VISIBLE }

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
            val first = menu(section("Care", item("link", "Records", "url" to site.baseUrl())))
            store.updateMenu(first)
            store.updateMenu(JSONObject(first.toString()).put("timestamp", first.getLong("timestamp") + 1))
            assertEquals(1, told)
            val older = menu(section("Other")).put("timestamp", first.getLong("timestamp"))
            store.updateMenu(older)
            assertEquals(listOf("Care", "Records"), store.menu!!.menuItems.map { it.title })
            store.updateMenu(menu(section("Other")))
            assertEquals(2, told)
            assertEquals(listOf("Other"), store.menu!!.menuItems.map { it.title })
        } finally {
            store.deleteObserver(observer)
        }
    }

    @Test
    fun sectionsGiveHeadersUnlessHiddenAndFooterSectionsGoToTheBottom() {
        store.updateMenu(menu(
            section("Care", item("jsAction", "Chat", "url" to "openChat();"), item("link", "Shop", "imageUrl" to "/i/a.png", "icon" to "/i/b.png")),
            section("Hidden", item("link", "Records", "icon" to JSONObject.NULL), hideTitle = true),
            section("Support", item("link", "Help"), footer = true),
            section("Legal", item("link", "Terms"), footer = true, hideTitle = true)))
        val items = store.menu!!.menuItems
        assertEquals(listOf("Care", "Chat", "Shop", "Records"), items.map { it.title })
        assertEquals(listOf(1, 2, 0, 0), items.map { it.viewType }) // header, jsAction, normal
        assertEquals(listOf(null, null, "/i/a.png", null), items.map { it.iconUrl })
        assertEquals(listOf("Support", "Help", "Terms"), store.menu!!.footerItems.map { it.title })
    }

    @Test
    fun menuUrlsMatchByAuthorityAndPathAndOnlyTheFirstLinkIsTheRoot() {
        store.updateMenu(menu(
            section("Care", item("link", "Home", "url" to site.baseUrl() + "home"), item("link", "Records", "url" to site.baseUrl() + "records")),
            section("Support", item("link", "Help", "url" to site.baseUrl() + "help"), footer = true)))
        assertTrue(store.matchesFirstMenuItem(site.baseUrl() + "home?tab=2"))
        assertFalse(store.matchesFirstMenuItem(site.baseUrl() + "records"))
        assertTrue(store.containsMenuUrl(site.baseUrl() + "records#top"))
        assertTrue(store.containsMenuUrl(site.baseUrl() + "help"))
        assertFalse(store.containsMenuUrl(site.baseUrl() + "records/2"))
        assertFalse(store.containsMenuUrl(site.baseUrl().replace("127.0.0.1", "localhost") + "records"))

        store.updateMenu(menu(section("Care", item("link", "Bad", "url" to "http://bad host/"), item("link", "Home", "url" to site.baseUrl()))))
        assertFalse(store.matchesFirstMenuItem(site.baseUrl()))
        assertTrue(store.containsMenuUrl(site.baseUrl()))
        store.menu = null
        assertFalse(store.matchesFirstMenuItem(site.baseUrl()) || store.containsMenuUrl(site.baseUrl()))
    }

    @Test
    fun rowsActByKindTheLinkGoesHomeAndFlagTwoPutsTheMenuOnTheRight() {
        FlagStore.flags[2] = true
        val main = try {
            openMain()
        } finally {
            FlagStore.flags[2] = false
        }
        assertEquals(Gravity.END, (main.findViewById<View>(R.id.menu_frame).layoutParams as FrameLayout.LayoutParams).gravity)
        store.updateMenu(menu(section("Care", item("jsAction", "Chat", "url" to "openChat();"))))
        main.mMenuBtn.performClick()
        val rows = rows(main, R.id.menu_list)
        rows[0].performClick()
        rows[1].performClick()
        assertEquals("openChat();", main.webView.scripts().last().first)
        assertEquals(1, main.webView.scripts().count { it.first == "openChat();" })

        main.findViewById<View>(R.id.menu_link).performClick()
        val home = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(site.baseUrl(), home.getStringExtra("intentUrl"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, home.flags)
    }

    companion object {
        private var stamp = System.currentTimeMillis()
    }
}
