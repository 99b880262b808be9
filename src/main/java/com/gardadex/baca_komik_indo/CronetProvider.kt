/*
 * Lazily builds one shared Cronet engine for the app process, with QUIC, HTTP/2, Brotli and a 50
 * MB disk cache under the app cache directory. get() uses double-checked locking on the
 * initialized flag, so the engine is created once. A failed build is cached as null too, so every
 * later call also returns null. preconnect() goes through get() and sends a HEAD request with
 * 5-second timeouts, swallowing any error.
 */
package com.gardadex.baca_komik_indo

import android.content.Context
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.chromium.net.CronetEngine

object CronetProvider {

    private const val TAG = "CronetProvider"

    @Volatile private var engine: CronetEngine? = null
    /**
     * initialized is set even when createEngine returned null, so creation is never retried.
     * engine is written before initialized, so a thread that reads true also sees the stored
     * engine.
     */
    @Volatile private var initialized: Boolean = false

    fun get(context: Context): CronetEngine? {
        if (initialized) return engine
        synchronized(this) {
            if (initialized) return engine
            // Anchor to applicationContext so the engine never pins an Activity.
            engine = createEngine(context.applicationContext)
            initialized = true
            return engine
        }
    }

    fun preconnect(context: Context, url: String) {
        try {
            val eng = get(context) ?: return
            val connection = eng.openConnection(URL(url)) as HttpURLConnection
            try {
                connection.connectTimeout = 5_000
                connection.readTimeout    = 5_000
                connection.requestMethod  = "HEAD"
                connection.connect()
            } finally {
                // disconnect runs in finally, so the connection is released even when connect
                // throws.
                connection.disconnect()
            }
            Log.d(TAG, "Preconnect OK: $url")
        } catch (t: Throwable) {
            Log.d(TAG, "Preconnect failed (non-fatal): ${t.message}")
        }
    }

    private fun createEngine(context: Context): CronetEngine? {
        return try {
            val cacheDir = File(context.cacheDir, "cronet_cache")
            if (!cacheDir.exists()) cacheDir.mkdirs()

            // Register QUIC hints for every domain returned by
            // `NetworkConfig.getQuicHintDomains()`.
            val quicHints = NetworkConfig.getQuicHintDomains(context)

            // Uses the default builder when no enabled app-packaged provider is found or the
            // lookup throws.
            val baseBuilder: CronetEngine.Builder = embeddedBuilder(context)
                ?: CronetEngine.Builder(context)

            baseBuilder
                .enableQuic(true)
                .enableHttp2(true)
                .enableBrotli(true)
                .setStoragePath(cacheDir.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, 50L * 1024 * 1024)

            // Each hint tells Cronet the host serves QUIC on port 443, mapped to alternate port
            // 443.
            for (host in quicHints) {
                baseBuilder.addQuicHint(host, 443, 443)
            }

            if (quicHints.isNotEmpty()) {
                Log.d(TAG, "QUIC hints registered for ${quicHints.size} domain(s)")
            }
            val built = baseBuilder.build()
            Log.d(TAG, "CronetEngine created successfully")
            built
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to create CronetEngine, will fallback to OkHttp", t)
            // This null is what get() stores and hands back from then on.
            null
        }
    }

    private fun embeddedBuilder(context: Context): CronetEngine.Builder? {
        return try {
            val provider = org.chromium.net.CronetProvider
                .getAllProviders(context)
                .firstOrNull {
                    it.name == "App-Packaged-Cronet-Provider" && it.isEnabled
                }
                ?: return null
            Log.d(TAG, "Using embedded (App-Packaged) Cronet provider")
            provider.createBuilder()
        } catch (t: Throwable) {
            Log.d(TAG, "Embedded Cronet provider unavailable: ${t.message}")
            null
        }
    }
}
