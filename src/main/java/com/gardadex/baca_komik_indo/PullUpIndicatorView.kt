package com.gardadex.baca_komik_indo

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Pull-up indicator yang muncul di bagian bawah RecyclerView.
 *
 * Menampilkan lingkaran progress + teks "Tarik ke atas untuk chapter selanjutnya"
 * berdasarkan jarak pull yang dilaporkan lewat [updatePull].
 *
 * State machine:
 * - Hidden:    Tidak terlihat. translationY sebesar tinggi indicator, alpha 0.
 * - Pulling:   progress naik seiring pull. translationY berkurang, alpha naik.
 * - Triggered: indicator di-settle. Lingkaran penuh + spinner. "Lepas untuk..." text.
 * - Dismissed: spinner berhenti, indicator kembali tersembunyi.
 */
class PullUpIndicatorView(context: Context, private val theme: NativeThemeColors = NativeThemeColors.default()) : FrameLayout(context) {

    companion object {
        private const val INDICATOR_HEIGHT_DP = 72f
        private const val CIRCLE_SIZE_DP = 28f
        private const val STROKE_WIDTH_DP = 3f
    }

    var progress: Float = 0f
        set(value) {
            // Clamping keeps the sweep within 0..360 degrees and makes the `>= 1f` text check
            // below exact. For example, 1.3 is stored as 1.0, which gives a full circle.
            field = value.coerceIn(0f, 1f)
            circleView.sweepAngle = field * 360f
            circleView.invalidate()

            // Update teks
            hintText.text = if (field >= 1f) "Lepas untuk ke chapter selanjutnya" else "Tarik ke atas untuk chapter selanjutnya"

            // Fade text berdasarkan progress
            val textAlpha = (field * 255).toInt().coerceIn(100, 255)
            // Text alpha never drops below 100, so the hint stays readable at zero progress. For
            // example, 0.2 gives 51, which is raised to 100, and 0.6 gives 153.
            hintText.setTextColor(NativeThemeColors.colorWithAlpha(theme.textPrimary, textAlpha))
        }

    private var indicatorHeightPx: Int = 0
    private val circleView: CircularProgressView
    private val hintText: TextView
    var isSettled: Boolean = false
        private set

    init {
        indicatorHeightPx = dpToPx(INDICATOR_HEIGHT_DP)

        // Background overlay
        setBackgroundColor(theme.overlay)

        setLayoutParams(LayoutParams(
            LayoutParams.MATCH_PARENT,
            indicatorHeightPx
        ))

        // Container horizontal (lingkaran + teks)
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        }

        // Lingkaran progress
        val circleSize = dpToPx(CIRCLE_SIZE_DP)
        circleView = CircularProgressView(context, strokeWidth = dpToPx(STROKE_WIDTH_DP).toFloat(), accentColor = theme.accent, trackColor = theme.progressTrack).apply {
            layoutParams = LinearLayout.LayoutParams(
                circleSize,
                circleSize
            ).apply {
                marginEnd = dpToPx(10f)
            }
        }
        row.addView(circleView)

        // Teks hint
        hintText = TextView(context).apply {
            text = "Tarik ke atas untuk chapter selanjutnya"
            setTextColor(NativeThemeColors.colorWithAlpha(theme.textPrimary, 100))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        row.addView(hintText)

        addView(row)

        // Start hidden
        translationY = indicatorHeightPx.toFloat()
        alpha = 0f
    }

    /**
     * Update posisi indicator berdasarkan jarak pull.
     * @param pullDistance jarak dalam pixel
     * @param threshold threshold dalam pixel (positif value)
     */
    fun updatePull(pullDistance: Float, threshold: Float) {
        // While settled, pulls are ignored so they cannot move the indicator away from the settled
        // position or progress.
        if (isSettled) return

        // Overpull up to 1.2 is accepted, but every use below caps it at 1. For example, a 150 px
        // pull with a 200 px threshold gives 0.75. The threshold must be positive.
        val pullProgress = (pullDistance / threshold).coerceIn(0f, 1.2f)
        progress = pullProgress.coerceAtMost(1f)

        // translationY: dari indicatorHeightPx (tersembunyi) ke 0 (terlihat)
        val clampedProgress = pullProgress.coerceAtMost(1f)
        // This slides linearly from fully hidden to fully shown. At density 2 the 72 dp height is
        // 144 px, so progress 0.5 gives a translationY of 72 px.
        translationY = (indicatorHeightPx - (clampedProgress * indicatorHeightPx))

        // Alpha: naik dari 0 ke 1
        alpha = pullProgress.coerceAtMost(1f)
    }

    /** Indicator di-settle (dilepas, trigger transisi). Spin lingkaran. */
    fun settle() {
        isSettled = true
        // Forces a full circle and switches the hint to the release text.
        progress = 1f

        animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(150)
            .setInterpolator(DecelerateInterpolator())
            .start()

        circleView.startSpinning()
    }

    /** Dismiss indicator (transisi selesai atau dibatalkan). */
    fun dismiss() {
        // The flag clears at once, so updatePull works again even while the hide animation is
        // still running.
        isSettled = false
        circleView.stopSpinning()

        animate()
            .translationY(indicatorHeightPx.toFloat())
            .alpha(0f)
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // Progress resets only after the indicator is invisible, so the circle and text do
                // not visibly jump back to empty.
                progress = 0f
            }
            .start()
    }

    // The spinner's infinite animator would run on, holding the view, after it leaves the window;
    // it spins again if the still-settled indicator comes back.
    override fun onDetachedFromWindow() {
        circleView.stopSpinning()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isSettled) circleView.startSpinning()
    }

    /** Bounce back (pull lepas tapi belum trigger). Animasi kembali ke hidden. */
    fun bounceBack() {
        // A settled indicator can only be hidden through dismiss.
        if (isSettled) return

        animate()
            .translationY(indicatorHeightPx.toFloat())
            .alpha(0f)
            .setDuration(250)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                progress = 0f
            }
            .start()
    }

    /**
     * The result is truncated. For example, 3 dp at density 2.625 is 7.875 and becomes 7 px.
     */
    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /**
     * Custom view untuk lingkaran progress.
     * Menggambar arc progress, atau arc 270° yang berputar saat spinning.
     */
    private class CircularProgressView(
        context: Context,
        private val strokeWidth: Float,
        accentColor: Int,
        trackColor: Int
    ) : View(context) {

        private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentColor
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND
        }

        private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = trackColor
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }

        private val arcRect = RectF()
        var sweepAngle: Float = 0f
        private var spinAnimator: ValueAnimator? = null
        private var spinRotation: Float = 0f

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The arc is inset by half the stroke width so the stroke is not clipped at the view
            // edges.
            val pad = strokeWidth / 2f
            arcRect.set(pad, pad, width - pad, height - pad)

            // Draw track (full circle)
            canvas.drawArc(arcRect, 0f, 360f, false, trackPaint)

            // Draw progress arc
            if (spinAnimator?.isRunning == true) {
                // Spinning mode: gambar arc berputar RELATIF terhadap pusat view
                canvas.save()
                // Rotating around the view centre keeps the spinning arc in place instead of
                // orbiting the origin.
                canvas.rotate(spinRotation, width / 2f, height / 2f)
                canvas.drawArc(arcRect, 0f, 270f, false, arcPaint)
                canvas.restore()
            } else {
                // Static mode: gambar arc berdasar progress, mulai dari atas (-90°)
                canvas.drawArc(arcRect, -90f, sweepAngle, false, arcPaint)
            }
        }

        fun startSpinning() {
            // Cancelling the previous animator prevents two animators from updating spinRotation
            // when settle is called again.
            spinAnimator?.cancel()
            // One full turn every 800 ms, repeated indefinitely at constant speed.
            spinAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 800
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { animation ->
                    spinRotation = animation.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        fun stopSpinning() {
            spinAnimator?.cancel()
            spinAnimator = null
            // The reset makes the next spin start from 0 degrees.
            spinRotation = 0f
        }
    }
}
