package com.gardadex.baca_komik_indo

/**
 * One image in the reader list. `sourceW`/`sourceH` are the original image
 * dimensions; 0/0 means they are unknown.
 */
data class ImageItem(
    val url: String,
    var state: ImageItemState = ImageItemState.LOADING,
    var retryCount: Int = 0,
    var resolvedHeight: Int = 0,
    val sourceW: Int = 0,
    val sourceH: Int = 0
) {
    companion object {
        /**
         * Limit for retryCount. Once reached, the item belongs in FAILED_TOTAL.
         */
        const val MAX_RETRY = 3
    }
}
