package com.gardadex.baca_komik_indo

/**
 * ERROR and FAILED_TOTAL differ only in whether retries remain.
 */
enum class ImageItemState {
    LOADING,            // Currently loading
    SUCCESS,            // Successfully loaded
    ERROR,              // Error, can be retried
    FAILED_TOTAL,       // Error — retry limit reached
    OVERSIZED
}
