package com.gardadex.baca_komik_indo

/** Callback to report per-image completion. */
interface ImageAdapterCallback {
    /**
     * Called once the image at index has finished loading.
     */
    fun onImageLoaded(index: Int)
    fun onImageError(index: Int)
}
