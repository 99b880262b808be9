package com.gardadex.baca_komik_indo

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Endless arc-spinner view.
 *
 * Behavior: gambar arc 270° tebal (strokeWidth 3dp, cap round) dengan
 * warna diatur saat construct via [arcColor]. Animasi rotation
 * 0→360° dengan durasi 800ms + `LinearInterpolator` lewat
 * [ObjectAnimator] (animate `View.ROTATION` langsung).
 *
 * Lifecycle: animator jalan cuma selama view visible dan attached;
 * di-stop di [onVisibilityChanged] dan [onDetachedFromWindow].
 *
 * Density-aware: `strokeWidth` dikalikan `resources.displayMetrics.density`
 * biar tebal visual konsisten antar-device. Paint antialias nyala
 * (flag `ANTI_ALIAS_FLAG`), style stroke, cap round.
 */
internal class ArcSpinnerView(context: Context, arcColor: Int) : View(context) {

    private var animator: ObjectAnimator? = null
    // Dibaca sekali di init supaya gak dihitung ulang tiap frame.
    private val density: Float = resources.displayMetrics.density
    /**
     * The stroke is 3dp, so on a density-2.0 screen it is 6px.
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
        color = arcColor
    }
    private val oval: RectF = RectF()

    /**
     * `oval` rect di-rebuild tiap ukuran view berubah. Setengah stroke width
     * di-inset supaya stroke cap gak kepotong di edge view bounds.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // With a 6px stroke on a 48px view, the oval spans 3..45 on both axes.
        val inset = paint.strokeWidth / 2f
        oval.set(inset, inset, w - inset, h - inset)
    }

    /**
     * Render cuma arc 270° (`drawArc(oval, 0f, 270f, ...)`, useCenter=false);
     * gap 90° yang bikin rotasinya kelihatan.
     */
    override fun onDraw(canvas: Canvas) {
        // The sweep never changes. The visible spin comes from the View.ROTATION animator turning
        // the whole view around its pivot.
        canvas.drawArc(oval, 0f, 270f, false, paint)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // The visibility passed in belongs to changedView, which may be an ancestor of this view.
        if (visibility == VISIBLE) startSpin() else stopSpin()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Mulai lagi setelah attach kalau view masih visible, pasangan dari
        // `stopSpin()` di [onDetachedFromWindow].
        if (visibility == VISIBLE) startSpin()
    }

    override fun onDetachedFromWindow() {
        // The animator repeats infinitely, so it must be cancelled here or it keeps running after
        // detach.
        stopSpin()
        super.onDetachedFromWindow()
    }

    private fun startSpin() {
        // Idempotent — kalau animator udah jalan, skip. ObjectAnimator
        // gak otomatis dedupe kalau [startSpin] called berkali-kali.
        if (animator?.isRunning == true) return
        // A new animator is built each time, so a resumed spin restarts from 0°.
        animator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
            duration = 800L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun stopSpin() {
        // cancel leaves the rotation at its current angle. Clearing the reference lets startSpin
        // build a fresh animator.
        animator?.cancel()
        animator = null
    }
}
