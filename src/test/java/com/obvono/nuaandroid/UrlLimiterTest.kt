/*
 * Tests how the URL limiter picks its allow list: one downloaded from the site into
 * allowed_urls.json, a stored one read at construction, or the built-in list when there is none or
 * the stored one is unusable. Download tests meet the network constraint with validateNetwork,
 * call setupUrlLimiter and poll with waitFor, since the result comes later. The other tests build
 * UrlLimiter directly and check config and isAllowed.
 */
package com.obvono.nuaandroid

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.state.FlagStore
import com.obvono.nuaandroid.services.UrlLimiter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class UrlLimiterTest : AppTest() {
    /**
     * A getter, so each read asks Koin again and gets the instance it holds at that moment.
     */
    private val limiter get() = GlobalContext.get().get<UrlLimiter>()
    private val downloaded get() = File(app.filesDir, "allowed_urls.json")
    /**
     * The raw string keeps both backslashes, so JSON decoding leaves the pattern
     * partner\.example\.com with escaped dots.
     */
    private val partnerOnly = """{"_version": 2, "allowHostRelativeUrls": false, "allowList": [{"pattern": "partner\\.example\\.com"}]}"""

    /** The host reports its network validated, as a device online does, so the download's constraint is met. */
    private fun validateNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun downloadFromTheSiteChangesWhatIsAllowed() {
        assertFalse(limiter.isAllowed("https://partner.example.com/offers"))
        site.addFile("allowed_urls.json", "application/json", partnerOnly.toByteArray())

        validateNetwork()
        app.setupUrlLimiter()

        waitFor { limiter.isAllowed("https://partner.example.com/offers") }
        assertEquals(partnerOnly, downloaded.readText())
        // The downloaded list replaces the built-in one instead of adding to it, and with
        // allowHostRelativeUrls false a bare path is refused.
        assertFalse(limiter.isAllowed("https://app.example.org/"))
        assertFalse(limiter.isAllowed("/home"))
    }

    @Test
    fun failedDownloadDeletesTheStoredListAndTheBuiltInOneApplies() {
        downloaded.writeText(partnerOnly)
        assertTrue(limiter.isAllowed("https://partner.example.com/"))

        validateNetwork()
        // No file is added to the site here, so the download fails; the stored file is then
        // removed and config goes back to null.
        app.setupUrlLimiter()

        waitFor { !downloaded.exists() && limiter.config == null }
        assertTrue(limiter.isAllowed("https://app.example.org/dashboard"))
    }

    @Test
    fun builtInListMatchesWholeHostsAndAllowsRelativeUrls() {
        val builtIn = UrlLimiter(app)
        assertNull(builtIn.config)
        assertTrue(builtIn.isAllowed("https://app.example.org/dashboard"))
        assertTrue(builtIn.isAllowed("/documents/1"))
        // Hosts match whole: one that merely starts with app.example.org is refused, as is a URL
        // containing a space.
        assertFalse(builtIn.isAllowed("https://app.example.org.attacker.net/"))
        assertFalse(builtIn.isAllowed("https://example.com/"))
        assertFalse(builtIn.isAllowed("https://app.example.org/a b"))
    }

    @Test
    fun storedListThatIsNotAConfigIsIgnored() {
        for (text in listOf("{not json", """{"_version": 1, "allowList": []}""")) {
            downloaded.writeText(text)
            val fromBadFile = UrlLimiter(app)
            assertNull(fromBadFile.config)
            assertTrue(fromBadFile.isAllowed("https://app.example.org/"))
        }
    }

    @Test
    fun everyUrlIsAllowedWithTheFlagOff() {
        // FlagStore is shared by all tests, so the finally turns flag 9 back on even when the
        // assertion fails.
        FlagStore.flags[9] = false
        try {
            assertTrue(UrlLimiter(app).isAllowed("https://anywhere.example.net/"))
        } finally {
            FlagStore.flags[9] = true
        }
    }
}
