package com.gardadex.baca_komik_indo

import android.app.ActivityManager
import android.content.Context
import android.util.Log

import com.bumptech.glide.Glide

/**
 * Warmup Glide singleton di background thread agar ready saat reader dibuka.
 *
 * Warmup dijalankan di thread baru supaya gak block UI thread.
 */
object ImageLoaderProvider {

    private const val TAG = "ImageLoaderProvider"

    fun warmup(context: Context) {
        // Every call starts a new thread. Glide.get builds the singleton once, so repeat calls
        // just return it.
        Thread {
            val startMs = System.currentTimeMillis()
            // applicationContext keeps the Glide singleton from holding an Activity.
            Glide.get(context.applicationContext)
            val elapsedMs = System.currentTimeMillis() - startMs
            Log.d(TAG, "warmup completed in ${elapsedMs}ms")
        }.start()
    }

    /**
     * Check whether the system is currently under memory pressure.
     */
    fun isUnderMemoryPressure(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // This is the system's lowMemory flag, not a measure of this app's own usage.
        return memInfo.lowMemory
    }
}
