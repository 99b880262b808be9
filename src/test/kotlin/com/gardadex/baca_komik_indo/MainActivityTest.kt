package com.gardadex.baca_komik_indo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val config = "com.gardadex.baca_komik_indo/app_config"

    @Test
    fun startRegistersTheViewFactoryAndTheAppConfigHandler() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine

        assertTrue(AppRequestHeaders.userAgent.startsWith("Komikita/6.1.3 (Android; "))
        val view = engine.platformViewsController.createView("zoomable-image-list", 1, null)
        assertTrue(view is ZoomableListView)
        assertEquals("success", engine.dartExecutor.call(config, "getQuicHintDomains").kind)
    }
}
