/*
 * Starts MainActivity under Robolectric, then talks to it over its channels as the Dart side would
 * and prints what comes back. It sets and reads QUIC hint domains and the Android id on the
 * app_config channel, creates the reader platform view with a theme map, and collects that view's
 * events. Five pages served by a local ImageHost go through the view's method channel, and the
 * example waits until no laid-out row is loading before printing each row's state, the requests
 * the host served and the events.
 */
package com.gardadex.baca_komik_indo

import imagehost.ImageHost
import io.flutter.plugin.common.EventChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start, as the README runs it: Android (Robolectric) launches MainActivity, then this does what
 * the app's Dart side would and prints every answer, event and page state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ReaderExample {
    @Test
    fun run() {
        // setup() runs the activity up to resumed, so the engine and its channels are registered
        // before any call.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        println("User-Agent: ${AppRequestHeaders.userAgent}")

        val config = "com.gardadex.baca_komik_indo/app_config"
        // A full URL, a duplicate host and an empty string show how the handler normalises the
        // list.
        val domains = listOf("https://img.example.com/chapter/1", "cdn.example.org", "cdn.example.org", "")
        println("setQuicHintDomains $domains -> ${dart.call(config, "setQuicHintDomains", mapOf("domains" to domains))}")
        println("getQuicHintDomains -> ${dart.call(config, "getQuicHintDomains")}")
        println("getAndroidId -> ${dart.call(config, "getAndroidId")}")

        // The view id is part of both the event and the method channel names.
        val viewId = 1
        // Colours are passed as Long, as Dart's large ints arrive.
        val theme = mapOf("readerBg" to 0xFF101010L, "accent" to 0xFF4CAF50L)
        val view = activity.flutterEngine.platformViewsController
            .createView("zoomable-image-list", viewId, theme).getView() as ZoomableRecyclerView
        val events = mutableListOf<Any?>()
        // A null argument listens without a parameter; each event is kept and printed as it
        // arrives.
        dart.listen("com.example.baca_komik_indo/zoomable_list_event/$viewId", null,
            EventChannel.EventSink { events.add(it); println("event: $it") })

        // use closes the image host once the pages are shown.
        ImageHost().use { host ->
            val pages = listOf(
                mapOf("url" to host.url(720, 1000, "p1"), "w" to 720, "h" to 1000),
                mapOf("url" to host.url(720, 900, "p2"), "w" to 720, "h" to 900),
                mapOf("url" to host.url(1000, 5000, "p3"), "w" to 1000, "h" to 5000),
                mapOf("url" to host.url(720, 800, "p4")),
                mapOf("url" to host.url(720, 800, "p5"), "w" to 720, "h" to 800),
            )
            val method = "com.example.baca_komik_indo/zoomable_list_method/$viewId"
            println("updateImages (${pages.size} pages) -> ${dart.call(method, "updateImages", mapOf("images" to pages))}")
            // Rows must exist first; an empty map would otherwise pass "no LOADING" at once.
            waitFor { rowStates(view).isNotEmpty() && "LOADING" !in rowStates(view).values }
            rowStates(view).forEach { (index, state) -> println("page $index: $state") }
            println("image host served: ${host.requests}")
        }
        println("events: $events")
    }
}
