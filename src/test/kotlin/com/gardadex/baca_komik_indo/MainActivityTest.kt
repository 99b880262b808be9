/*
 * Checks what MainActivity sets up at start, through the app_config channel and the engine's
 * platform views controller: the view factory for "zoomable-image-list", QUIC hint domains that
 * keep only unique hosts and clear when the list is missing, the Android id read from secure
 * settings, and notImplemented for any other method.
 */
package com.gardadex.baca_komik_indo

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val config = "com.gardadex.baca_komik_indo/app_config"
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor

    @Test
    fun startRegistersTheViewFactoryAndTheAppConfigHandler() {
        // The app's manifest applies: its package, and its theme's lack of an action bar.
        assertEquals("com.gardadex.baca_komik_indo", activity.packageName)
        // Null because the theme has no action bar.
        assertNull(activity.actionBar)
        assertTrue(AppRequestHeaders.userAgent.startsWith("Komikita/6.1.3 (Android; 15) Cronet/"))
        // Null creation parameters are accepted; the theme map is optional.
        val view = activity.flutterEngine.platformViewsController.createView("zoomable-image-list", 1, null)
        assertTrue(view is ZoomableListView)
        assertEquals("success", dart.call(config, "getQuicHintDomains").kind)
    }

    @Test
    fun quicHintDomainsKeepUniqueHostsAndClearWithoutAList() {
        // Covers a URL with path and query, a duplicate, an empty string, a second URL for the
        // same host with a port, and a host with an underscore.
        val domains = listOf("https://img.example.com/a/b?c=1", "cdn.example.org", "", "cdn.example.org",
            "http://img.example.com:8080/x", "bad_host.example")
        assertEquals(Answer("success", null), dart.call(config, "setQuicHintDomains", mapOf("domains" to domains)))
        // Hosts keep the order they first appear in; the empty string, the duplicates and the
        // underscore host are dropped.
        assertEquals(listOf("img.example.com", "cdn.example.org"), dart.call(config, "getQuicHintDomains").value)

        // Arguments with no "domains" key clear the stored list.
        dart.call(config, "setQuicHintDomains", emptyMap<String, Any>())
        assertEquals(emptyList<String>(), dart.call(config, "getQuicHintDomains").value)
    }

    @Test
    fun androidIdComesFromSettingsAndOtherMethodsAreNotImplemented() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        assertEquals(Answer("success", "a1b2c3d4e5f60789"), dart.call(config, "getAndroidId"))
        // Any method name the handler does not know is answered notImplemented.
        assertEquals("notImplemented", dart.call(config, "getSomethingElse").kind)
    }
}
