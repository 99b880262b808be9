/*
 * Holds the nine ARGB colors used by the native reader views. fromMap builds them from a loosely
 * typed map, reading each key on its own, while default() supplies the fallback palette.
 * colorWithAlpha derives translucent variants from any of these colors.
 */
package com.gardadex.baca_komik_indo

import android.graphics.Color

data class NativeThemeColors(
    val readerBg: Int,
    val accent: Int,
    val textPrimary: Int,
    val textMuted: Int,
    val cardBg: Int,
    val cardBorder: Int,
    val progressTrack: Int,
    val overlay: Int,
    val error: Int,
) {
    companion object {
        /**
         * Each value is read as Number because Dart ints wider than 32 bits arrive as Long. For
         * example, 0xFF000000 (4278190080) arrives as a Long, and toInt() keeps the low 32 bits,
         * giving -16777216, the same opaque black. A missing key, or a value of the wrong type
         * such as a String, falls back to the default for that key only.
         */
        fun fromMap(params: Map<*, *>?): NativeThemeColors {
            // A null map yields the full default palette.
            if (params == null) return default()
            return NativeThemeColors(
                readerBg = (params["readerBg"] as? Number)?.toInt()
                    ?: Color.parseColor("#0D0D0D"),
                accent = (params["accent"] as? Number)?.toInt()
                    ?: Color.parseColor("#6C63FF"),
                textPrimary = (params["textPrimary"] as? Number)?.toInt()
                    ?: Color.WHITE,
                textMuted = (params["textMuted"] as? Number)?.toInt()
                    ?: Color.parseColor("#8E8E93"),
                cardBg = (params["cardBg"] as? Number)?.toInt()
                    ?: Color.parseColor("#1C1C1E"),
                cardBorder = (params["cardBorder"] as? Number)?.toInt()
                    ?: Color.parseColor("#38383A"),
                progressTrack = (params["progressTrack"] as? Number)?.toInt()
                    ?: Color.parseColor("#38383A"),
                overlay = (params["overlay"] as? Number)?.toInt()
                    ?: Color.argb(200, 0, 0, 0),
                error = (params["error"] as? Number)?.toInt()
                    ?: Color.parseColor("#FF453A"),
            )
        }

        /**
         * These fallbacks repeat the ones in fromMap, so a change to one palette must be made in
         * both.
         */
        fun default() = NativeThemeColors(
            readerBg = Color.parseColor("#0D0D0D"),
            accent = Color.parseColor("#6C63FF"),
            textPrimary = Color.WHITE,
            textMuted = Color.parseColor("#8E8E93"),
            cardBg = Color.parseColor("#1C1C1E"),
            cardBorder = Color.parseColor("#38383A"),
            progressTrack = Color.parseColor("#38383A"),
            overlay = Color.argb(200, 0, 0, 0),
            error = Color.parseColor("#FF453A"),
        )

        /* Mengembalikan warna [color] dengan byte-alpha diganti [alpha]. */
        fun colorWithAlpha(color: Int, alpha: Int): Int =
            Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }
}
