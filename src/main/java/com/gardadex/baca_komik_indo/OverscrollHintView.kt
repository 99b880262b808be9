/*
 * Draws a 100dp overlay at the bottom of the reader that shows how far the user has pulled toward
 * the next chapter. updateProgress fades the overlay in, rotates the arrow and swaps the text when
 * the threshold is crossed. settle() freezes the view into a loading state. While isSettled is
 * true, updateProgress and reset are ignored until dismiss() hides the view and restores the idle
 * pull state. wasPastThreshold is shared by all four methods so that the text and colors change
 * only when the threshold is crossed.
 */
package com.gardadex.baca_komik_indo

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

// ─── Overscroll Hint View ───────────────────────────────────────────────────
// Hint indicator "tarik untuk ke chapter selanjutnya" di bagian bawah reader.
//
// Layout state machine:
//   alpha 0.0                  → tidak visible
//   alpha 0.0→1.0              → mengikuti progress dari updateProgress()
//   progress >= 1.0            → hint "lepas untuk ke chapter selanjutnya"
//   alpha 1.0 + spinner        → loading setelah settle()

class OverscrollHintView(context: Context, private val theme: NativeThemeColors) : FrameLayout(context) {

    /**
     * Remembers which side of the threshold the last update was on, so the text and colors are
     * restyled only on a crossing, not on every frame.
     */
    private var wasPastThreshold = false
    private val arrowText: TextView
    private val hintText: TextView
    private val spinner: ProgressBar

    /**
     * True from settle() until dismiss(). Callers can read it, but only this class sets it.
     */
    var isSettled = false
        private set

    init {
        // Gravity.BOTTOM is honored when the parent is a FrameLayout. The height is 100dp
        // converted to whole pixels.
        setLayoutParams(LayoutParams(
            LayoutParams.MATCH_PARENT, dpToPx(HINT_HEIGHT_DP),
            Gravity.BOTTOM,
        ))

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // The container fills the hint area and stacks the arrow, the text and the spinner as
            // a centered column.
            setLayoutParams(LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            ))
        }

        arrowText = TextView(context).apply {
            text = "↑"
            setTextColor(theme.textMuted)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            gravity = Gravity.CENTER
            setLayoutParams(LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
        }
        container.addView(arrowText)

        hintText = TextView(context).apply {
            text = HINT_PULL
            setTextColor(theme.textMuted)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity = Gravity.CENTER
            setLayoutParams(LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dpToPx(4f) })
        }
        container.addView(hintText)

        spinner = ProgressBar(context).apply {
            setLayoutParams(LinearLayout.LayoutParams(
                dpToPx(24f), dpToPx(24f),
            ).apply { topMargin = dpToPx(8f) })
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(theme.accent)
            // GONE rather than INVISIBLE, so the spinner takes no space until settle() shows it.
            visibility = View.GONE
        }
        container.addView(spinner)

        addView(container)
        // Starts fully transparent, and only updateProgress or settle raise the alpha.
        alpha = 0f
    }

    /// Update fade-in alpha based on progress.
    /// [ratio] = 0 (tidak terlihat) → 1 (threshold tercapai)
    fun updateProgress(ratio: Float) {
        if (isSettled) return
        // Out-of-range input is clamped. A ratio of 1.4 gives alpha 1 and a 180° arrow, so "↑"
        // points down, while -0.2 gives alpha 0 and no rotation.
        val clamped = ratio.coerceIn(0f, 1f)
        alpha = clamped

        // Update hint text based on how deep user have pulled
        val pastThreshold = ratio >= 1.0f
        // The threshold test uses the raw ratio. Going from 0.99 to 1.02 switches to the release
        // text once, and dropping back below 1 restores the pull text.
        if (pastThreshold != wasPastThreshold) {
            wasPastThreshold = pastThreshold
            if (pastThreshold) {
                hintText.text = HINT_RELEASE
                hintText.setTextColor(theme.textPrimary)
                arrowText.setTextColor(theme.accent)
            } else {
                hintText.text = HINT_PULL
                hintText.setTextColor(theme.textMuted)
                arrowText.setTextColor(theme.textMuted)
            }
        }

        // Rotate arrow as progress approaches threshold
        arrowText.rotation = clamped * 180f
    }

    /// Settle to loading state.
    fun settle() {
        // Set first so that any later updateProgress or reset calls are ignored until dismiss().
        isSettled = true
        // Cleared so that the first threshold crossing after the next dismiss is detected again.
        wasPastThreshold = false
        alpha = 1f
        hintText.text = HINT_LOADING
        hintText.setTextColor(theme.textPrimary)
        // The arrow is replaced by the spinner, which sits below the text.
        arrowText.visibility = View.GONE
        spinner.visibility = View.VISIBLE
    }

    /// Hide the hint and restore the idle pull state.
    fun dismiss() {
        // The only method that clears isSettled. It undoes everything settle() and updateProgress
        // changed, including alpha, visibility, rotation, text and colors.
        isSettled = false
        wasPastThreshold = false
        alpha = 0f
        arrowText.visibility = View.VISIBLE
        arrowText.rotation = 0f
        arrowText.setTextColor(theme.textMuted)
        spinner.visibility = View.GONE
        hintText.text = HINT_PULL
        hintText.setTextColor(theme.textMuted)
    }

    /// Reset to idle pull state (no-op while settled).
    fun reset() {
        // Unlike dismiss(), reset leaves alpha alone, so the hint keeps its current opacity.
        if (isSettled) return
        wasPastThreshold = false
        arrowText.rotation = 0f
        hintText.text = HINT_PULL
        hintText.setTextColor(theme.textMuted)
        arrowText.setTextColor(theme.textMuted)
    }

    /**
     * The result is truncated to an int. At a density of 2.75, 100dp gives 275px and 4dp gives
     * 11px.
     */
    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    companion object {
        private const val HINT_HEIGHT_DP = 100f
        private const val HINT_PULL = "Tarik untuk ke chapter selanjutnya"
        private const val HINT_RELEASE = "Lepas untuk ke chapter selanjutnya"
        private const val HINT_LOADING = "Memuat chapter selanjutnya…"
    }
}
