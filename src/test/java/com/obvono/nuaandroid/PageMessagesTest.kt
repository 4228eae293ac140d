/*
 * Tests how the app answers messages a page posts through the nua bridge, each a JSON object with
 * a name and an optional data field. The tests check what the messages change in the app's
 * singletons and flags, which activities they start, which scripts they evaluate and what they
 * log. The main screen is made lazily on first use, and closeMain destroys it only when one was
 * made.
 */
package com.obvono.nuaandroid

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Handler
import android.provider.Settings
import android.webkit.WebView
import app.di.modules.MainHandlerQualifier
import app.location.VisitAction
import app.session.CartStore
import app.session.JavascriptBridge
import app.session.LoginState
import app.session.NavigationEventBus
import app.session.SessionPulse
import app.state.FlagStore
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.MainActivity
import com.obvono.nuaandroid.activities.common.InAppMessageActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import java.util.Observer

class PageMessagesTest : AppTest() {

    /**
     * Lazy, so that a test which never touches main or nua creates no screen; closeMain checks
     * isInitialized for that reason.
     */
    private val controller = lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main get() = controller.value.get()
    private val base get() = site.baseUrl()
    /**
     * The first use of nua creates the main screen.
     */
    private val nua by lazy { shadowOf(main.webView).getJavascriptInterface("nua") as JavascriptBridge }

    /** A main screen left resumed would stay an observer of the app's stores in later tests. */
    @After
    fun closeMain() {
        if (controller.isInitialized()) controller.value.pause().stop().destroy()
    }

    /**
     * When data is null the key is left out, which lets tests send a message that has no data at
     * all.
     */
    private fun post(name: String, data: Any? = null) =
        nua.postMessage(JSONObject().put("name", name).apply { if (data != null) put("data", data) }.toString())

    /**
     * Every logged message goes into the returned list; AppTest's resetApp uproots the tree after
     * the test.
     */
    private fun logs() = mutableListOf<String>().also { lines ->
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { lines += message }
        })
    }

    @Test
    fun loginFromThePageRegistersThePushTokenInTheSessionAndLogoutStopsThePulse() {
        val tokenScripts = { main.webView.scripts().map { it.first }.filter { it.startsWith("TurbolinksAdapter.registerFcmTokenForUser(") } }
        post("onLoginSuccessful")
        waitFor { tokenScripts().isNotEmpty() }
        assertTrue(LoginState.getInstance().loggedIn)
        val deviceId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        // The registration script's last argument is the device's ANDROID_ID.
        assertTrue(tokenScripts().single(), tokenScripts().single().endsWith("', '$deviceId');"))

        val pulse = GlobalContext.get().get<SessionPulse>()
        val handler = GlobalContext.get().get<Handler>(named<MainHandlerQualifier>())
        // A pending pulse timer is planted by hand, so the test can check that logout removes it
        // from the handler.
        handler.postDelayed(pulse.timerTask, 60_000)
        post("onLogoutSuccessful")
        assertFalse(LoginState.getInstance().loggedIn)
        assertFalse(handler.hasCallbacks(pulse.timerTask))

        // Flag 14 switched off: a second login adds no token script, so the count stays at one.
        // waitFor { true } idles the main looper once so any posted work runs. The finally block
        // restores the flag for later tests.
        FlagStore.flags[14] = false
        try {
            post("onLoginSuccessful")
            waitFor { true }
            assertEquals(1, tokenScripts().size)
        } finally {
            FlagStore.flags[14] = true
        }
    }

    @Test
    fun inAppMessageOpensFromTheSessionsActivityShowsItsHtmlAndTalksBack() {
        // Without data, no activity is started.
        post("showInAppMessage")
        assertNull(shadowOf(main).nextStartedActivity)

        val message = JSONObject().put("html", "<p>Hello</p>").put("onLoad", "start();").put("backgroundColor", "#102030")
        post("showInAppMessage", message)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(InAppMessageActivity::class.java.name, intent.component!!.className)
        val shown = Robolectric.buildActivity(InAppMessageActivity::class.java, intent).setup().get()
        val web = shown.findViewById<WebView>(R.id.webView)
        // The html from the message is what the WebView loads, and the colour reaches its
        // background.
        assertEquals("<p>Hello</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
        assertEquals(Color.parseColor("#102030"), shadowOf(web).backgroundColor)
        // The onLoad script runs only once the page reports it has finished, and it is the only
        // script evaluated.
        web.finishPage()
        assertEquals("start();", web.scripts().single().first)

        // the message's own page talks through a bridge bound to its activity
        (shadowOf(web).getJavascriptInterface("nua") as JavascriptBridge)
            .postMessage(JSONObject().put("name", "showInAppMessage").put("data", message).toString())
        // The bridge in the message's page is bound to that activity, so the next message screen
        // starts from it and not from main.
        assertEquals(InAppMessageActivity::class.java.name, shadowOf(shown).nextStartedActivity.component!!.className)
    }

    @Test
    fun navigationMessagesReachTheBusAndTheDashboard() {
        val actions = mutableListOf<VisitAction>()
        val observer = Observer { _, action -> actions += action as VisitAction }
        NavigationEventBus.getInstance().addObserver(observer)
        try {
            // A relative location is resolved against the site's base URL.
            post("visitProposed", JSONObject().put("location", "/messages").put("action", "replace"))
            post("dismissModal", JSONObject().put("location", base + "done").put("action", "pop"))
            // dismissModal without data gives a visit to base with the action resetRoot.
            post("dismissModal")
        } finally {
            NavigationEventBus.getInstance().deleteObserver(observer)
        }
        assertEquals(listOf(base + "messages", base + "done", base), actions.map { it.location.url })
        assertEquals(listOf("replace", "pop", "resetRoot"), actions.map { it.action })

        // The visits above also started screens through the application, and they are cleared so
        // the next check sees only the dashboard.
        shadowOf(app).clearNextStartedActivities() // the screens the main activity opened for those visits
        post("returnToDashboard")
        waitFor { true }
        val dashboard = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, dashboard.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.flags)
        // The dashboard restarts the main screen as a new task that clears the old one, and shows
        // the menu icon.
        assertTrue(dashboard.getBooleanExtra("showMenuIcon", false))

        // The flag is set after the message is handled, so the test waits for it.
        post("hideBackButton", JSONObject().put("result", true))
        waitFor { main.backButtonHidden }
    }

    @Test
    fun openAppTriesThePackageThenAnyAppThenShowsThePagesError() {
        // With activity checking on, Robolectric throws on a start that no installed activity
        // resolves, so each start below must find a handler.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        fun install(pkg: String) = ComponentName(pkg, "$pkg.Open").also {
            pm.addActivityIfNotPresent(it)
            pm.addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("partner") })
        }
        val open = JSONObject().put("url", "partner://book").put("packageName", "com.partner")
            .put("extras", "[{\"key\":\"member\",\"value\":\"42\"}]").put("appMissingError", "Install Partner")

        // Only another app handles the partner scheme, so the intent goes out with no package. It
        // keeps the data URL and carries the extras parsed from the key/value array.
        install("com.browser")
        post("openApp", open)
        val anyApp = shadowOf(app).nextStartedActivity
        assertNull(anyApp.`package`)
        assertEquals("42", anyApp.getStringExtra("member"))
        assertEquals("partner://book", anyApp.dataString)

        // Once the named package is installed, the intent targets it.
        install("com.partner")
        post("openApp", open)
        assertEquals("com.partner", shadowOf(app).nextStartedActivity.`package`)

        // Nothing handles this scheme, so no activity starts and the page's appMissingError shows
        // as a toast.
        post("openApp", open.put("url", "unknown://x"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Install Partner", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cartMessagesTellObserversOnlyForCompleteCarts() {
        var told = 0
        val observer = Observer { _, _ -> told++ }
        CartStore.InstanceHolder.INSTANCE.addObserver(observer)
        try {
            // Only the first message, with both cart_path and quantity, tells observers; a missing
            // quantity or missing data tells none. hideCart tells them once more.
            post("updateCart", JSONObject().put("cart_path", "/cart").put("quantity", 2))
            post("updateCart", JSONObject().put("cart_path", "/cart"))
            post("updateCart")
            assertEquals(1, told)
            post("hideCart")
            assertEquals(2, told)
        } finally {
            CartStore.InstanceHolder.INSTANCE.deleteObserver(observer)
        }
    }

    @Test
    fun badOrUnknownMessagesAreLoggedAndLoginAttemptsKeepThePasswordOutOfTheLog() {
        val lines = logs()
        // A login attempt with both fields creates the lazy loginService.
        post("loginAttempt", JSONObject().put("email", "a@b.c").put("password", "secret1"))
        assertTrue(nua.loginService.isInitialized())
        // A missing field is logged with the JSON error text, and no log line contains either
        // password.
        post("loginAttempt", JSONObject().put("email", "a@b.c"))
        assertTrue(lines.any { it.startsWith("json=") && it.contains("No value for password") })
        post("loginAttempt", JSONObject().put("password", "secret2"))
        assertTrue(lines.any { it.startsWith("json=") && it.contains("No value for email") })
        assertFalse(lines.any { it.contains("secret1") || it.contains("secret2") })

        // A message that is not JSON is logged with its raw text.
        nua.postMessage("{not json")
        assertTrue(lines.any { it.startsWith("json='{not json'") })
        // An unknown name is logged as having no handler, with its JSON.
        post("somethingNew")
        assertTrue(lines.any { it.startsWith("Missing handler for json='{\"name\":\"somethingNew\"") })
        // A failed token save answer from the page is logged.
        post("registerFcmTokenForUserResponse", JSONObject().put("success", false))
        assertTrue(lines.any { it.startsWith("Could not save token") })
    }
}
