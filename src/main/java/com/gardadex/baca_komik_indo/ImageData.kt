package com.gardadex.baca_komik_indo

/**
 * One image row in the reader list. `w`/`h` are source-image pixel
 * dimensions; 0 means "unknown".
 */
data class ImageData(
    val url: String,
    val w: Int = 0,
    val h: Int = 0
)
