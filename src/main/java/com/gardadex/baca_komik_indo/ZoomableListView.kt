/*
 * Connects a Flutter platform view to a ZoomableRecyclerView. Commands from Dart arrive on a
 * MethodChannel, are parsed and forwarded to the recycler view, and the view's callbacks go back
 * to Dart as small maps on an EventChannel. Both channel names end with the viewId, so several
 * views can run side by side without mixing their traffic. Calls that carry images also start a
 * background Cronet preconnect, but only when the first usable image host differs from the last
 * host preconnected. dispose destroys the recycler view and then detaches both channels.
 */
package com.gardadex.baca_komik_indo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.net.URI

/**
 * Platform view wrapper untuk [ZoomableRecyclerView].
 *
 * Membaca theme colors dari creationParams untuk mendekor view.
 * Menerima method calls dari Flutter via MethodChannel, lalu
 * meneruskan ke [ZoomableRecyclerView].
 */
class ZoomableListView(
    private val context: Context,
    private val viewId: Int,
    messenger: BinaryMessenger,
    private val theme: NativeThemeColors
) : PlatformView, MethodChannel.MethodCallHandler, ZoomableRecyclerViewCallback {

    private val zoomableView: ZoomableRecyclerView
    /**
     * Bound to the main looper, so sendEvent always delivers events on the main thread, whatever
     * thread raised the callback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Communication channels
    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    /**
     * Non-null only between onListen and onCancel; events sent while it is null are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    // Preconnect dedup: hanya panggil Cronet preconnect kalau host berubah.
    @Volatile
    private var lastPreconnectedHost: String? = null

    init {
        zoomableView = ZoomableRecyclerView(context, theme)
        // The callback is wired before the channels exist, so any event raised this early finds no
        // sink and is dropped.
        zoomableView.callback = this

        // Setup MethodChannel untuk menerima command dari Flutter
        val methodChannelName = "com.example.baca_komik_indo/zoomable_list_method/$viewId"
        methodChannel = MethodChannel(messenger, methodChannelName)
        methodChannel.setMethodCallHandler(this)

        // Setup EventChannel untuk mengirim event ke Flutter
        val eventChannelName = "com.example.baca_komik_indo/zoomable_list_event/$viewId"
        eventChannel = EventChannel(messenger, eventChannelName)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        Log.d("ZoomableListView", "init — viewId=$viewId, theme applied from creationParams")
    }

    override fun getView(): View = zoomableView

    /**
     * The handlers are cleared after destroy(), so Dart calls that arrive later reach no handler.
     */
    override fun dispose() {
        zoomableView.destroy()
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
    }

    // ===== MethodCall Handler =====

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("ZoomableListView", "onMethodCall — method=${call.method}")
        // Each branch answers result exactly once; a method name not listed here gets
        // notImplemented.
        when (call.method) {
            "updateImages" -> {
                // parseImageList returns null only when 'images' is absent, which is the single
                // case that gives INVALID_ARGS.
                val imageList = parseImageList(call)
                val maintainPos = call.argument<Boolean>("maintainPosition") ?: false
                if (imageList != null) {
                    // Preconnect runs before the list reaches the view, so the connection can
                    // start before any image is requested.
                    preconnectIfNewHost(imageList)
                    zoomableView.updateImagesWithPositionLock(imageList, maintainPos)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGS", "Parameter 'images' diperlukan", null)
                }
            }
            "transitionImages" -> {
                val imageList = parseImageList(call)
                val direction = call.argument<String>("direction") ?: "right"
                if (imageList != null) {
                    preconnectIfNewHost(imageList)
                    zoomableView.transitionImages(imageList, direction)
                    result.success(null)
                } else {
                    result.error("INVALID_ARGS", "Parameter 'images' diperlukan", null)
                }
            }
            "reload" -> {
                zoomableView.adapter.reloadAll()
                result.success(null)
            }
            "scrollToIndex" -> {
                // A missing index scrolls to 0. Here a missing 'animated' means an instant jump,
                // while scrollToEdge below defaults to animated.
                val index = call.argument<Int>("index") ?: 0
                val smooth = call.argument<Boolean>("animated") ?: false
                val haptic = call.argument<Boolean>("haptic") ?: false
                zoomableView.scrollToIndex(index, smooth, haptic)
                result.success(null)
            }
            "scrollToEdge" -> {
                val edge = call.argument<String>("edge") ?: "top"
                val smooth = call.argument<Boolean>("animated") ?: true
                zoomableView.scrollToEdge(edge, smooth)
                result.success(null)
            }
            "setDisplayMode" -> {
                val mode = call.argument<String>("mode") ?: "vertical"
                zoomableView.setDisplayMode(mode)
                result.success(null)
            }
            "dismissPullUp" -> {
                zoomableView.dismissPullUp()
                result.success(null)
            }
            "setLastChapter" -> {
                // Both fields are always overwritten, so a call without 'message' resets it to an
                // empty string.
                zoomableView.isLastChapter =
                    call.argument<Boolean>("isLast") ?: false
                zoomableView.lastChapterMessage =
                    call.argument<String>("message") ?: ""
                result.success(null)
            }
            "toggleAutoScroll" -> {
                // Without 'speed' the default 3.0 is used; the view takes a Float.
                val speed = call.argument<Double>("speed") ?: 3.0
                zoomableView.toggleAutoScroll(speed.toFloat())
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // ===== ZoomableRecyclerViewCallback → Send ke Flutter via EventChannel =====

    override fun onTap(index: Int) {
        sendEvent(mapOf("event" to "tap", "index" to index))
    }

    override fun onScrollDown() {
        sendEvent(mapOf("event" to "scrollDown"))
    }

    override fun onCurrentIndexChanged(index: Int) {
        sendEvent(mapOf("event" to "currentIndexChanged", "index" to index))
    }

    override fun onAutoScrollStopped() {
        sendEvent(mapOf("event" to "autoScrollStopped"))
    }

    override fun onPullUpTriggered() {
        sendEvent(mapOf("event" to "pullUpTriggered"))
    }

    override fun onTransitionCompleted() {
        sendEvent(mapOf("event" to "transitionCompleted"))
    }

    /** Kirim event ke Flutter (selalu di main thread). */
    private fun sendEvent(data: Map<String, Any>) {
        // The sink is read when the posted block runs, not when it is posted, so an event queued
        // before onCancel is dropped.
        mainHandler.post {
            eventSink?.success(data)
        }
    }

    // ===== Helpers =====

    /**
     * Kick Cronet preconnect untuk host gambar pertama kalau host tersebut BEDA dari
     * [lastPreconnectedHost]. Dipanggil dari setiap method call yang membawa Images — dedup
     * di sini bikin aman dipanggil berkali-kali untuk host yang sama.
     */
    private fun preconnectIfNewHost(images: List<ImageData>) {
        // An empty list leaves lastPreconnectedHost unchanged.
        if (images.isEmpty()) return
        val firstHost = firstValidHost(images)
        if (firstHost == null) {
            Log.d("ZoomableListView", "preconnect skipped — no valid host in ${images.size} URL(s)")
            return
        }
        if (firstHost == lastPreconnectedHost) {
            // sudah ter-preconnect, skip
            return
        }
        // The host is recorded before the thread starts, so a second call for the same host skips
        // even if the first preconnect has not finished or has failed.
        lastPreconnectedHost = firstHost
        val baseUrl = "https://$firstHost"
        // Fire-and-forget di background thread supaya tidak block main thread.
        Thread { CronetProvider.preconnect(context, baseUrl) }.start()
        Log.d("ZoomableListView", "preconnect queued for new host=$firstHost")
    }

    /** Ambil host dari URL image pertama yang punya host valid (skip empty URL/malformed). */
    private fun firstValidHost(images: List<ImageData>): String? {
        // The images are scanned in order, and the first URL with a non-empty host wins, so a
        // leading empty or relative URL does not block the preconnect.
        for (img in images) {
            val url = img.url
            if (url.isEmpty()) continue
            val host = try {
                // URI throws on malformed input such as a URL with spaces; the catch turns that
                // into null, so the loop moves on.
                URI(url).host
            } catch (e: Exception) {
                null
            }
            if (!host.isNullOrEmpty()) return host
        }
        return null
    }

    /** Parse List<ImageData> dari method call arguments. */
    @Suppress("UNCHECKED_CAST")
    private fun parseImageList(call: MethodCall): List<ImageData>? {
        // Missing 'images' returns null. Each entry falls back to "" for a non-string url and to 0
        // for a non-numeric w or h, so a bad entry is kept rather than rejected. Number covers
        // Int, Long and Double values from the codec.
        val rawImages = call.argument<List<Map<String, Any?>>>("images") ?: return null
        return rawImages.map { map ->
            ImageData(
                url = map["url"] as? String ?: "",
                w = (map["w"] as? Number)?.toInt() ?: 0,
                h = (map["h"] as? Number)?.toInt() ?: 0
            )
        }
    }
}
