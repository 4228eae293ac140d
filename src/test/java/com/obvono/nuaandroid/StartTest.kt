/*
 * Follows a cold start from the launcher: the package's launch intent opens SplashActivity, whose
 * next started activity must be MainActivity, and MainActivity built from that very intent must
 * load the site's base URL in its Turbolinks WebView.
 */
package com.obvono.nuaandroid

import com.obvono.nuaandroid.activities.MainActivity
import com.obvono.nuaandroid.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun launcherOpensTheMainActivityWhichLoadsTheSite() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()

        assertEquals(site.baseUrl(), shadowOf(main.turbolinksSession.webView).lastLoadedUrl)
    }
}
