package com.gardadex.baca_komik_indo

import imagehost.ImageHost
import io.flutter.plugin.common.EventChannel
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * A reader view as the program joins it: MainActivity started, the view created through the engine
 * from `zoomable-image-list`, its event channel listened to; pages come from the image-host stand-in.
 * The screen is 320 x 1600 px (the tests' qualifiers, mdpi).
 */
abstract class ReaderFixture {
    val viewId = 7
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val dart = controller.get().flutterEngine.dartExecutor
    val host = ImageHost()
    val events = mutableListOf<Map<*, *>>()
    val eventChannel = "com.example.baca_komik_indo/zoomable_list_event/$viewId"
    val methodChannel = "com.example.baca_komik_indo/zoomable_list_method/$viewId"
    val reader = createReader(mapOf("readerBg" to 0xFF112233L))

    fun createReader(params: Any?): ZoomableRecyclerView {
        val view = controller.get().flutterEngine.platformViewsController.createView("zoomable-image-list", viewId, params)
        dart.listen(eventChannel, null, EventChannel.EventSink { events.add(it as Map<*, *>) })
        return view.getView() as ZoomableRecyclerView
    }

    @After
    fun closeHost() = host.close()

    fun method(name: String, args: Map<String, Any?> = emptyMap()) = dart.call(methodChannel, name, args)

    /** A 640 x 800 page: 400 px high at the screen's 320 px. */
    fun page(name: String, w: Int = 640, h: Int = 800) = mapOf("url" to host.url(w, h, name), "w" to w, "h" to h)

    fun pages(vararg names: String) = names.map { page(it) }

    fun show(images: List<Map<String, Any?>>, maintainPosition: Boolean = false) {
        method("updateImages", mapOf("images" to images, "maintainPosition" to maintainPosition))
        settle()
    }

    /** Waits until every laid-out row is done loading. */
    fun settle() = waitFor { rowStates(reader).let { it.isNotEmpty() && "LOADING" !in it.values } }

    fun row(index: Int) = reader.recyclerView.findViewHolderForAdapterPosition(index)!!.itemView

    fun eventNames() = events.map { it["event"] }
}
