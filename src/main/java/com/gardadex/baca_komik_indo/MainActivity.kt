/*
 * Sets up the Flutter engine for the comic reader: it warms up two shared singletons, registers
 * the native "zoomable-image-list" platform view and answers a config MethodChannel. The channel
 * handler saves or reads QUIC hint domains through NetworkConfig and returns the device's Android
 * ID.
 */
package com.gardadex.baca_komik_indo

import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * The Dart side must use this exact channel name, or its calls never reach the handler
         * below.
         */
        private const val CONFIG_CHANNEL = "com.gardadex.baca_komik_indo/app_config"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Eagerly initialize shared singletons
        AppRequestHeaders.warmup(this)
        ImageLoaderProvider.warmup(this)

        // ── Register native reader platform view ────────────────────────────
        flutterEngine.platformViewsController.registry
            .registerViewFactory(
                "zoomable-image-list",
                ZoomableListFactory(flutterEngine.dartExecutor.binaryMessenger),
            )

        // ── Register app config MethodChannel ────────────────────────────────
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CONFIG_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setQuicHintDomains" -> {
                    // If the "domains" argument is missing it becomes an empty list, which clears
                    // the saved domains.
                    @Suppress("UNCHECKED_CAST")
                    val domains = call.argument<List<String>>("domains") ?: emptyList()
                    // This replies success even if saving fails, because setQuicHintDomains
                    // catches and logs its own exceptions.
                    NetworkConfig.setQuicHintDomains(this, domains)
                    result.success(null)
                }
                "getQuicHintDomains" -> {
                    result.success(NetworkConfig.getQuicHintDomains(this))
                }
                "getAndroidId" -> {
                    // Settings.Secure.getString may return null, and Dart then receives null.
                    result.success(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                }
                else -> result.notImplemented()
            }
        }
    }
}
