/*
 * Tests the video consultation flow: a message to the main WebView's nua bridge opens the room
 * activity for a result, and only one room may be open at a time. When the room closes, its result
 * makes the page reload or go back. The tests also cover the communications screen, whose own
 * bridge opens a room and finishes that screen, and how main and the room react to connectivity
 * broadcasts. Every screen goes through open so closeScreens can tear it down, and main reads the
 * controller's current activity, so after a recreation it is the new instance.
 */
package com.obvono.nuaandroid

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView
import app.session.JavascriptBridge
import app.session.NetworkStateReceiver
import app.state.FlagStore
import app.videoroom.VideoRoomBridge
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import com.obvono.nuaandroid.activities.NuaCommunicationsActivity
import com.obvono.nuaandroid.activities.laya.VideoConsultationRoomActivity
import com.obvono.nuaandroid.models.OpenTokConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

private typealias Room = VideoConsultationRoomActivity

class VideoTest : AppTest() {
    private val screens = mutableListOf<ActivityController<*>>()
    private fun <A : Activity> open(type: Class<A>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().also { screens += it }
    /**
     * Lazy, so MainActivity is built the first time a test reads main, and only once per test.
     */
    private val mainController by lazy { open(MainActivity::class.java) }
    private val main get() = mainController.get()

    private val config = JSONObject(("videoConsultationId apiKey videoSessionId token publishingStartUrl publishingStopUrl " +
        "onConnectAttemptUrl onDisconnectAttemptUrl").split(" ").associateWith { "x" })
        .put("clinicianName", "Dr Lee").put("waitingLabel", "Dr Lee joins soon")

    private fun openRoomFromPage() = (shadowOf(main.webView).getJavascriptInterface("nua") as JavascriptBridge)
        .postMessage(JSONObject().put("name", "openVideoConsultationRoom").put("data", config).toString())

    /**
     * Reading removes the intent from Robolectric's queue, so a second call gives null unless
     * another room was started.
     */
    private fun roomIntent(): Intent? = shadowOf(main).nextStartedActivityForResult?.intent

    /** Screens left resumed would stay observers of the app's stores in later tests. */
    @After
    fun closeScreens() = screens.forEach { runCatching { it.pause().stop().destroy() } }

    /** As Android hands it to the screen's receiver: only while registered, with the screen as context (Robolectric gives its ContextImpl). */
    private fun connectivity(lost: Boolean, screen: Activity) {
        // Searches the screen's class and then each superclass for the first field declared
        // exactly as NetworkStateReceiver and reads it reflectively; a screen without one throws
        // here.
        val receiver = generateSequence<Class<*>>(screen.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .first { it.type == NetworkStateReceiver::class.java }.apply { isAccessible = true }.get(screen) as NetworkStateReceiver
        val intent = Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost)
        // The paused-room step of the last test relies on this: only a receiver registered for the
        // action gets the event.
        if (shadowOf(app).registeredReceivers.any { it.broadcastReceiver === receiver && it.intentFilter.hasAction(intent.action) }) {
            receiver.onReceive(screen, intent)
        }
        waitFor { true }
    }

    @Test
    fun pageMessageOpensTheRoomForAResultAndThePageReloadsWhenItCloses() {
        openRoomFromPage()
        val intent = roomIntent()!!
        assertEquals(Room::class.java.name, intent.component!!.className)
        assertEquals(site.baseUrl(), intent.getStringExtra(Room.EXTRA_ORIGIN_URL))
        assertTrue(intent.getBooleanExtra(Room.EXTRA_TURBOLINKS_ADAPTER_CALLBACKS_ENABLED, false))
        assertEquals("Dr Lee", intent.getParcelableExtra<OpenTokConfig>(Room.EXTRA_OPEN_TOK_CONFIG)!!.clinicianName)

        val room = open(Room::class.java, intent).get()
        assertEquals("Dr Lee joins soon", room.findViewById<TextView>(R.id.waiting_label).text.toString())
        room.finish()
        // The test passes the room's own result code back to main as the result for the intent
        // that launched it.
        shadowOf(main).receiveResult(intent, shadowOf(room).resultCode, null)
        // canLaunchVideoConsultation is false while a room is open, so its return marks the result
        // as handled.
        waitFor { main.canLaunchVideoConsultation }
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
        // Back on the page that opened the room, the result reloads it once.
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
    }

    @Test
    fun noSecondRoomOpensUntilTheFirstClosesEvenAfterRecreation() {
        openRoomFromPage()
        // Takes the first room's intent off the queue so the next check sees only what the second
        // message started.
        roomIntent()!!
        openRoomFromPage()
        assertNull(roomIntent())

        // The block outlives recreation: the new main still starts no room and reports that it
        // cannot launch one.
        mainController.recreate()
        openRoomFromPage()
        assertNull(roomIntent())
        assertFalse(main.canLaunchVideoConsultation)
    }

    @Test
    fun aConfigForAnotherPageIsDroppedAndARoomClosingThereGoesBack() {
        openRoomFromPage()
        val intent = roomIntent()!!
        main.webView.loadUrl(site.baseUrl() + "elsewhere")
        // The WebView last loaded a page other than the room's origin, and with history to go back
        // to, the OK result goes back instead of reloading.
        shadowOf(main.webView).setCanGoBack(true)
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        waitFor { main.canLaunchVideoConsultation }
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        assertEquals(0, shadowOf(main.webView).reloadInvocations)

        openRoomFromPage()
        assertNull(roomIntent())
    }

    @Test
    fun withoutFlag13RoomsStartPlainlyAndWithoutFlag15WithoutCallbacks() {
        // With both flags off, both messages start a room and canLaunchVideoConsultation stays
        // true, so nothing holds the second one back.
        FlagStore.flags.putAll(mapOf(13 to false, 15 to false))
        try {
            openRoomFromPage()
            openRoomFromPage()
        } finally {
            FlagStore.flags.putAll(mapOf(13 to true, 15 to true))
        }
        val rooms = listOf(shadowOf(main).nextStartedActivity, shadowOf(main).nextStartedActivity)
        assertEquals(List(2) { Room::class.java.name }, rooms.map { it.component!!.className })
        // The default of true means this false was put in the intent explicitly.
        assertFalse(rooms[0].getBooleanExtra(Room.EXTRA_TURBOLINKS_ADAPTER_CALLBACKS_ENABLED, true))
        assertTrue(main.canLaunchVideoConsultation)
    }

    @Test
    fun communicationsPagesOpenTheirScreenWhoseBridgeOpensTheRoomAndClosesThePage() {
        val page = site.baseUrl() + "communications/42"
        // Only communications paths on the site's own host are taken; a records path and another
        // host's communications path are not.
        assertTrue(NuaCommunicationsActivity.canHandleUrl(app, page))
        assertFalse(NuaCommunicationsActivity.canHandleUrl(app, site.baseUrl() + "records"))
        assertFalse(NuaCommunicationsActivity.canHandleUrl(app, "https://other.example.org/communications/42"))

        val screen = open(NuaCommunicationsActivity::class.java, NuaCommunicationsActivity.createIntent(app, page)).get()
        assertEquals(page, shadowOf(screen.webView).lastLoadedUrl)
        val client = shadowOf(screen.webView).webViewClient
        client.onPageStarted(screen.webView, page, null)
        assertEquals(View.VISIBLE, screen.binding.progressBar.visibility)
        client.onPageFinished(screen.webView, page)
        assertEquals(View.GONE, screen.binding.progressBar.visibility)
        // Both requests say they are for the main frame, so the URL decides: a 404 for the
        // stylesheet shows no toast, while one for the page itself does.
        fun notFound(url: String) = client.onReceivedHttpError(screen.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, WebResourceResponse("text/html", "UTF-8", 404, "Not Found", emptyMap(), null))
        notFound(site.baseUrl() + "style.css")
        assertNull(ShadowToast.getTextOfLatestToast())
        notFound(page)
        assertEquals(app.getString(R.string.error_occurred_404), ShadowToast.getTextOfLatestToast())

        (shadowOf(screen.webView).getJavascriptInterface("nua") as VideoRoomBridge)
            .postMessage("""{"apiKey":"key","token":"t1","videoSessionId":"s1"}""")
        // The message has no waiting label, so the config gets the app's please-wait string;
        // posting it also finished this screen.
        val room = shadowOf(screen).nextStartedActivity
        val config = room.getParcelableExtra<OpenTokConfig>(Room.EXTRA_OPEN_TOK_CONFIG)!!
        assertEquals(listOf("key", "s1", "t1", app.getString(R.string.video_room_please_wait)),
            listOf(config.apiKey, config.videoSessionId, config.token, config.waitingLabel))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun lostConnectionShowsTheNoNetworkScreenOrEndsTheRoomAndComingBackRecreatesTheWebScreen() {
        connectivity(lost = false, main)
        assertSame(main, mainController.get())
        connectivity(lost = true, main)
        assertFalse(main.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, main.noNetworkLayout.visibility)
        val offline = main
        // Coming back online after the offline state recreates main, so the controller now holds
        // another instance.
        connectivity(lost = false, main)
        assertNotSame(offline, mainController.get())

        val room = open(Room::class.java,
            Room.createIntent(app, OpenTokConfig("", "", "", "", "", "", "", "", "", "Wait", null, null), null, false))
        connectivity(lost = false, room.get())
        assertFalse(room.get().isFinishing)
        // While paused the room is not registered, so the lost event is dropped and the room
        // stays; once resumed, the same event ends it.
        room.pause()
        connectivity(lost = true, room.get())
        assertFalse(room.get().isFinishing)
        room.resume()
        connectivity(lost = true, room.get())
        assertTrue(room.get().isFinishing)
    }
}
