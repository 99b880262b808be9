package com.gardadex.baca_komik_indo

import android.content.Context
import android.util.Log
import java.net.URI

/**
 * Konfigurasi domain mana yang di-hint pakai QUIC.
 *
 * Diakses via [MainActivity] `MethodChannel`:
 * - `getQuicHintDomains`
 * - `setQuicHintDomains` — hanya MENYIMPAN state baru (efektif di app launch
 *   berikutnya).
 *
 * Disimpan via [SharedPreferences] agar persist lintas proses.
 */
object NetworkConfig {

    private const val TAG = "NetworkConfig"
    private const val PREFS_NAME = "network_config"
    private const val KEY_QUIC_HINT_DOMAINS = "quic_hint_domains"

    /** Daftar host untuk QUIC hint override, atau empty list kalau belum
     * pernah diisi atau gagal dibaca. */
    fun getQuicHintDomains(context: Context): List<String> {
        // Any read failure yields an empty list instead of an error on the channel.
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_QUIC_HINT_DOMAINS, null) ?: return emptyList()
            // Reverses the comma join used when saving. For example, " a.com, ,b.com" gives
            // [a.com, b.com], and a stored empty string gives an empty list.
            raw.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read quic_hint_domains, default empty", e)
            emptyList()
        }
    }

    /** Simpan QUIC hint domain (host unik, dipisah koma) ke SharedPreferences. */
    fun setQuicHintDomains(context: Context, domains: List<String>) {
        try {
            val hosts = domains
                .mapNotNull { extractHost(it) }
                .distinct()
            // apply() writes to disk asynchronously, so disk errors do not reach the catch below.
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_QUIC_HINT_DOMAINS, hosts.joinToString(","))
                .apply()
            Log.d(TAG, "QUIC hint domains saved: ${hosts.size} entries (effective next app launch)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save quic_hint_domains", e)
        }
    }

    /** Ekstrak host dari input user. Accept full URL ("https://host/path")
     * ATAU domain only ("host"). Return null kalau invalid. */
    private fun extractHost(entry: String): String? {
        if (entry.isEmpty()) return null
        return try {
            if (entry.contains("://")) {
                val host = URI(entry).host
                if (host.isNullOrEmpty()) null else host
            } else {
                val host = URI("https://$entry").host
                if (host.isNullOrEmpty()) null else host
            }
        } catch (e: Exception) {
            // Runs only when parsing throws. The raw entry is kept untrimmed if it has a dot and
            // no slash. A name with an underscore parses without throwing but has a null host, so
            // it is dropped above.
            if (entry.contains('.') && !entry.contains('/')) entry else null
        }
    }
}
