package com.obvono.nuaandroid

import android.view.View
import android.widget.TextView
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.activities.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: Robolectric plays Android's part. It creates the application from the
 * manifest, AppTest points the app's dev setting at the stand-in site, the launcher intent starts
 * SplashActivity, the activity it starts is created, the WebView reports the page loaded, and what
 * the main screen shows is printed.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next)
            .setup().get() as app.belmetra.BaseTurbolinksActivity
        main.webView.finishPage()
        waitFor { main.turbolinksView.visibility == View.VISIBLE }

        fun shown(id: Int) = if (main.findViewById<View>(id).isShown) "visible" else "hidden"
        println("activity: ${main.javaClass.name}")
        println("title: '${main.title}', toolbar text: '${main.findViewById<TextView>(R.id.title_text).text}'")
        println("loaded URL: ${shadowOf(main.webView).lastLoadedUrl}")
        println("page: ${shown(R.id.turbolinks_view)}, loading: ${shown(R.id.loadingView)}, error: ${shown(R.id.error_view)}, " +
            "no network: ${shown(R.id.no_network_layout)}, menu button: ${shown(R.id.menu_button)}")
        println("page scripts run: ${main.webView.scripts().map { it.first }}")
    }
}
