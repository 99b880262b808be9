package com.gardadex.baca_komik_indo

/**
 * Callback interface untuk [ZoomableRecyclerView] → Flutter.
 * Digunakan via EventChannel untuk mengirim event ke Dart.
 */
interface ZoomableRecyclerViewCallback {
    /** User mengetuk halaman gambar di index [index]. */
    fun onTap(index: Int)

    /** User scroll ke bawah. */
    fun onScrollDown()

    /** Halaman yang aktif berubah. */
    fun onCurrentIndexChanged(index: Int)

    /** Auto-scroll berhenti sendiri. */
    fun onAutoScrollStopped()

    /** Pull-up dipicu → transisi chapter. */
    fun onPullUpTriggered()

    /** Transisi chapter selesai. */
    fun onTransitionCompleted()
}
