package com.gardadex.baca_komik_indo

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Single authority for the User-Agent the whole app presents.
 *
 * The UA carries the app version, the Android release and the Cronet
 * version taken from the engine's `versionString`.
 *
 * Example output:
 *   Komikita/6.1.3 (Android; 14) Cronet/148.0.7764.0
 */
object AppRequestHeaders {
    private const val TAG = "AppRequestHeaders"

    @Volatile private var initialized: Boolean = false

    /** Full UA for HTTP requests routed through Cronet. Initialized by [warmup]. */
    lateinit var userAgent: String
        private set

    /**
     * Builds the User-Agent string once.
     */
    @Synchronized
    fun warmup(context: Context) {
        // Later calls keep the first UA. @Synchronized makes concurrent first calls build it
        // exactly once.
        if (initialized) return

        val appVersionName = try {
            "6.1.3".ifBlank { "unknown" }
        } catch (t: Throwable) {
            "unknown"
        }
        val androidRelease = Build.VERSION.RELEASE ?: "unknown"

        // The engine's `versionString` looks like
        // `"Cronet/148.0.7764.0@abc123 (arm64-v8a:arm64)"`; keep just `"148.0.7764.0"`.
        val cronetVersion = try {
            // This also creates the shared engine if it does not exist yet. A null engine yields
            // "unknown".
            CronetProvider.get(context)?.versionString
                ?.substringAfter("Cronet/", "")
                ?.substringBefore('@')
                ?.ifBlank { null }
                ?: "unknown"
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to read Cronet versionString", t)
            "unknown"
        }

        userAgent = "Komikita/$appVersionName (Android; $androidRelease) Cronet/$cronetVersion"
        // Set only after userAgent is assigned, so a true flag means the lateinit field is
        // readable. Reading it before warmup throws.
        initialized = true
        Log.d(TAG, "initialized — UA=$userAgent")
    }

    /**
     * Canonical `Accept` header for image fetches.
     */
    const val ACCEPT: String = "image/avif,image/webp,image/*,*/*;q=0.8"
}
