/*
 * Builds one ZoomableListView for each platform view that Flutter creates, passing along the
 * shared messenger and turning the creation arguments into theme colors.
 */
package com.gardadex.baca_komik_indo

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * PlatformViewFactory untuk [ZoomableListView].
 */
class ZoomableListFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * When args is not a map, creationParams becomes null, and that null is passed to
     * NativeThemeColors.fromMap unchanged.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Extract creationParams
        val creationParams = args as? Map<*, *>

        // Extract theme colors untuk view decoration
        val themeColors = NativeThemeColors.fromMap(creationParams)

        return ZoomableListView(context, viewId, messenger, themeColors)
    }
}
