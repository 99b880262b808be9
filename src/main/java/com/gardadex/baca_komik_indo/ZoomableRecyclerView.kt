package com.gardadex.baca_komik_indo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.TypedValue
import android.view.Choreographer
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round

/**
 * ZoomableRecyclerView — reader surface with transform-based pinch zoom,
 * pull-up-to-next-chapter, Choreographer-driven auto-scroll and animated
 * page transitions.
 *
 * Composition:
 * ```
 * ZoomableRecyclerView (FrameLayout — this view)
 *   ▶ OverscrollHintView
 *   ▶ RecyclerView (LinearLayoutManager — vertical default)
 *      ▶ ImageAdapter
 * ```
 *
 * The sustained-performance and refresh-rate gates need an Activity
 * window; they become no-ops when no host Activity is found.
 */
class ZoomableRecyclerView(
    context: Context,
    private val theme: NativeThemeColors = NativeThemeColors.default()
) : FrameLayout(context), ImageAdapterCallback {

    companion object {
        private const val TAG = "ZoomableRecyclerView"
        const val MIN_SCALE = 1.0f
        const val MAX_SCALE = 4.0f
        private const val DOUBLE_TAP_MAX = 3.0f
        private const val PULL_THRESHOLD_DP = 100f
        private const val ELASTIC_FACTOR = 0.35f
        /** Auto-scroll base speed in dp per second; multiplied by the
         *  speed slider value. */
        private const val AUTO_SCROLL_BASE_DP_PER_SEC = 40f
        /** Total page transition duration (slide-out + slide-in). */
        private const val TRANSITION_DURATION_MS = 300L
    }

    val recyclerView: RecyclerView
    val adapter: ImageAdapter
    var callback: ZoomableRecyclerViewCallback? = null

    /** When true, pulling up at the end shows the last-chapter snackbar
     *  instead of engaging the pull-to-next-chapter gesture. */
    var isLastChapter: Boolean = false

    /** Custom message shown in the last-chapter snackbar. Empty falls
     *  back to "Ini adalah chapter terakhir". */
    var lastChapterMessage: String = ""

    // ─── Zoom state ───────────────────────────────────────────────
    private var currentScale = 1f
    private var translationXOffset = 0f
    private var translationYOffset = 0f
    private var isScaling = false
    private var isPanning = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var zoomAnimator: ValueAnimator? = null

    // ─── Pull-to-next-chapter (overscroll) state ──────────────────
    private val overscrollHint: OverscrollHintView
    private var isPullingUp = false
    private var pullStartY = 0f
    private var totalPullDistance = 0f
    private val pullThresholdPx: Float = dpToPxF(PULL_THRESHOLD_DP)
    private var hasTriggeredPullHaptic = false
    private var overscrollAnimator: ValueAnimator? = null

    // ─── Display + auto-scroll ─────────────────────────────────────
    private var isHorizontalMode = false
    private var pagerSnapHelper: PagerSnapHelper? = null
    private var isAutoScrolling = false
    private var autoScrollSpeed = 3f // 1-15 slider value

    /** System Choreographer — fires `doFrame` on each display VSync tick.
     *  One [autoScrollFrameCallback] posted per frame keeps RV.scrollBy
     *  latched to the panel. `isAutoScrolling` short-circuits the callback
     *  the moment auto-scroll is stopped. */
    private val choreographer = Choreographer.getInstance()
    private var autoScrollPxPerFrame: Int = 0
    private var autoScrollPxSinceCheck: Int = 0
    private var autoScrollScreenPx: Int = 0
    /** Pre-emptive trigger threshold — fire preloadAround() when this many
     *  pixels have been scrolled since the last check. Sized to half a
     *  screen (at least 1 px). */
    private var autoScrollPreloadCheckPx: Int = Int.MAX_VALUE
    private val autoScrollPreloadRunnable = Runnable {
        if (!isAutoScrolling) return@Runnable
        // The leading page is the last visible one in vertical mode, where new pages enter from
        // below. In horizontal mode it is the first visible one, because the snap helper shows one
        // page at a time.
        val current = if (isHorizontalMode) layoutManager.findFirstVisibleItemPosition()
                      else layoutManager.findLastVisibleItemPosition()
        if (current == RecyclerView.NO_POSITION) return@Runnable
        // lastPreloadCenter is shared with the idle, scrub and auto-scroll-stop paths, so the same
        // centre is never preloaded twice in a row from any of them.
        if (current == lastPreloadCenter) return@Runnable
        lastPreloadCenter = current
        Log.d(TAG, "autoScroll preload extend — center=$current")
        adapter.preloadAround(current)
    }
    /** Per-VSync `scrollBy` callback. Reschedules itself while
     *  [isAutoScrolling] is true; cleared in [stopAutoScrollInternal]. */
    private val autoScrollFrameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A callback already queued for this frame sees the flag cleared by
            // stopAutoScrollInternal and returns without scrolling or reposting.
            if (!isAutoScrolling) return
            val px = autoScrollPxPerFrame
            if (px != 0) {
                if (isHorizontalMode) recyclerView.scrollBy(px, 0)
                else recyclerView.scrollBy(0, px)
                // Hit the end? Stop without rescheduling.
                val atEnd = if (isHorizontalMode) !recyclerView.canScrollHorizontally(1)
                            else !recyclerView.canScrollVertically(1)
                if (atEnd) {
                    stopAutoScrollInternal()
                    return
                }
                // Accumulated distance decides when to preload. At 6 px per frame with a 1200 px
                // check, a preload fires about every 200 frames.
                autoScrollPxSinceCheck += px
                if (autoScrollPxSinceCheck >= autoScrollPreloadCheckPx) {
                    autoScrollPxSinceCheck = 0
                    // Defer via post(runnable) so the RV isn't touched in the
                    // middle of a layout pass triggered by this frame's scrollBy.
                    post(autoScrollPreloadRunnable)
                }
            }
            // Choreographer callbacks are one-shot, so the loop only continues by reposting itself
            // every frame.
            choreographer.postFrameCallback(this)
        }
    }

    // ─── Snackbar ────────────────────────────────────────────────
    private var snackbarView: TextView? = null
    private var snackbarDismissRunnable: Runnable? = null
    private var lastSnackbarTime = 0L

    private val scaleGestureDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    /**
     * -1 means nothing has been reported yet. Resetting it forces the next computed index to be
     * reported even if unchanged.
     */
    private var lastReportedIndex = -1
    private var scrollDownSent = false
    private var indexReportScheduled = false
    private val indexReportRunnable = Runnable {
        indexReportScheduled = false
        computeAndReportCurrentIndex()
    }
    private var layoutManager: LinearLayoutManager

    /** True while a page transition animation runs; touches are swallowed. */
    private var isTransitioning = false
    private var transitionAnimator: ValueAnimator? = null

    /** Display density cached once — used by the `pxPerFrame` formula
     *  in auto-scroll. */
    private val density: Float = context.resources.displayMetrics.density

    /** Tracks the last index passed to `preloadAround` — used to dedupe
     *  per-idle preload triggers so we don't re-issue the same range on
     *  every IDLE event. */
    private var lastPreloadCenter = -1

    /** Overscroll settle height (px). When the user crosses [pullThresholdPx],
     *  we settle the RV at this height above zero. */
    private val overscrollSettlePx = dpToPxF(72f)

    init {
        setBackgroundColor(theme.readerBg)
        clipChildren = true
        clipToPadding = true

        // Size the RecyclerView to the full screen up front with explicit
        // FrameLayout.LayoutParams.
        val sw = context.resources.displayMetrics.widthPixels
        val sh = context.resources.displayMetrics.heightPixels
        Log.d(TAG, "init — screen size: ${sw}x${sh}")

        // Force the outer FrameLayout to full screen too.
        layoutParams = ViewGroup.LayoutParams(sw, sh)

        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = ImageAdapter(context, this, theme)

        recyclerView = RecyclerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(sw, sh)
            layoutManager = this@ZoomableRecyclerView.layoutManager
            adapter = this@ZoomableRecyclerView.adapter
            setBackgroundColor(theme.readerBg)
            // OVER_SCROLL_NEVER disables the default edge glow / stretch
            // effect at the top and bottom of the list.
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            // Adapter content changes do not resize the list; its size comes only from the layout
            // params set here.
            setHasFixedSize(true)
            // No item change animations.
            itemAnimator = null
            setPadding(0, 0, 0, 0)
            clipToPadding = false
            // View cache size by memory pressure: 5 items under memory
            // pressure, 7 otherwise.
            val isLowMem = ImageLoaderProvider.isUnderMemoryPressure(context)
            setItemViewCacheSize(if (isLowMem) 5 else 7)

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    val movement = if (isHorizontalMode) dx else dy
                    // Only forward movement of more than 2 px counts. onScrollDown fires once,
                    // until a single tap clears scrollDownSent.
                    if (movement > 2 && !scrollDownSent) {
                        scrollDownSent = true
                        this@ZoomableRecyclerView.callback?.onScrollDown()
                    }
                    // Reports are skipped while auto-scrolling. stopAutoScrollInternal reports
                    // once directly when motion ends.
                    if (!isAutoScrolling) reportCurrentIndex()
                }

                override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                    // The screen stays on while the list moves. When idle it turns off only if
                    // auto-scroll is not running, because auto-scroll keeps it on.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Preload around the visible range once scrolling settles.
                        triggerIdlePreload()
                        if (!isAutoScrolling) {
                            this@ZoomableRecyclerView.keepScreenOn = false
                        }
                    } else {
                        this@ZoomableRecyclerView.keepScreenOn = true
                    }
                }
            })
        }

        overscrollHint = OverscrollHintView(context, theme)

        // The hint is added before the list, so it sits behind it. Raising the list with a
        // negative translationY uncovers the hint underneath.
        addView(overscrollHint)
        addView(recyclerView)

        scaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
        // Disables double-tap-then-drag zoom, leaving double tap to the zoom cycle.
        scaleGestureDetector.isQuickScaleEnabled = false
        gestureDetector = GestureDetector(context, TapGestureListener())
    }

    // ═══════════════════════════════════════════════════════════════
    // Performance gates. Each gate is best-effort: defensive try/catch
    // so a host that doesn't expose the API just becomes a no-op.
    // ═══════════════════════════════════════════════════════════════

    /** Reads the display's current refresh rate (Hz). Defensive default 60f. */
    @Suppress("DEPRECATION")
    private fun getDisplayRefreshRate(): Float {
        return try {
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                ?.defaultDisplay
            // A reported rate of 0 would divide px per frame by zero, so non-positive rates fall
            // back to 60.
            display?.refreshRate?.takeIf { it > 0f } ?: 60f
        } catch (_: Throwable) { 60f }
    }

    /** Caches the maximum supported refresh rate across all modes for the
     *  device's default display. Used as the target for
     *  `window.attributes.preferredRefreshRate` during auto-scroll. Falls
     *  back to the current refresh rate, then to 60f. */
    private val maxSupportedRefreshRate: Float by lazy {
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display = wm?.defaultDisplay
            val rateFromModes = display?.supportedModes
                ?.maxOfOrNull { it.refreshRate }
            // maxOfOrNull returns null on an empty mode list, which falls through to the current
            // rate.
            rateFromModes ?: display?.refreshRate?.takeIf { it > 0f } ?: 60f
        } catch (_: Throwable) { 60f }
    }

    /** True when [PowerManager.isSustainedPerformanceModeSupported] reports
     *  support. Lazy cached so we don't re-query the PowerManager. */
    private val hasSustainedPerfSupport: Boolean by lazy {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm?.isSustainedPerformanceModeSupported == true
        } catch (_: Throwable) { false }
    }

    /** Lazy walk of [context] → ContextWrapper → Activity. Returns null
     *  when this view isn't inside an Activity. */
    private val hostActivity: Activity? by lazy {
        var ctx: Context? = context
        // Unwraps ContextWrapper layers until an Activity is found. A non-wrapper context ends the
        // walk with null.
        while (ctx is ContextWrapper) {
            if (ctx is Activity) return@lazy ctx
            ctx = ctx.baseContext
        }
        null
    }

    /** Toggle the window's sustained-performance mode, only on devices
     *  whose `PowerManager.isSustainedPerformanceModeSupported` returns true. */
    private fun setSustainedPerfMode(enable: Boolean) {
        if (!hasSustainedPerfSupport) return
        val window = hostActivity?.window ?: return
        try {
            window.setSustainedPerformanceMode(enable)
        } catch (t: Throwable) {
            Log.w(TAG, "setSustainedPerformanceMode($enable) failed: ${t.message}")
        }
    }

    /** Toggle the panel refresh-rate lock. Locking requests the highest
     *  supported refresh rate; unlocking sets `0f` so the system picks
     *  the rate again. */
    @Suppress("DEPRECATION")
    private fun lockRefreshRate(lock: Boolean) {
        val window = hostActivity?.window ?: return
        try {
            val attrs = window.attributes
            // 0f means no preferred rate, which hands the choice back to the system.
            attrs.preferredRefreshRate = if (lock) maxSupportedRefreshRate else 0f
            window.attributes = attrs
        } catch (t: Throwable) {
            Log.w(TAG, "lockRefreshRate($lock) failed: ${t.message}")
        }
    }

    /** preloadAround the leading visible index (first in horizontal mode,
     *  last in vertical mode) so a fast-fling reader sees already-cached
     *  pages once the gesture ends. */
    private fun triggerIdlePreload() {
        val center = if (isHorizontalMode) layoutManager.findFirstVisibleItemPosition()
                     else layoutManager.findLastVisibleItemPosition()
        if (center == RecyclerView.NO_POSITION || center == lastPreloadCenter) return
        lastPreloadCenter = center
        adapter.preloadAround(center)
    }

    // ═══════════════════════════════════════════════════════════════
    // Layout
    // ═══════════════════════════════════════════════════════════════

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Once attached, match the RecyclerView to our real bounds
        // (falling back to the screen size before the first layout).
        post {
            val w = if (width > 0) width else context.resources.displayMetrics.widthPixels
            val h = if (height > 0) height else context.resources.displayMetrics.heightPixels
            // Skips a redundant layout when the list already matches.
            if (recyclerView.width == w && recyclerView.height == h) return@post
            recyclerView.layoutParams = FrameLayout.LayoutParams(w, h)
            recyclerView.requestLayout()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Log.d(TAG, "onSizeChanged — new: ${w}x${h}, old: ${oldw}x${oldh}")
        // Zoom is reset because the pivot and pan bounds are computed from the view size.
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) {
            recyclerView.layoutParams = FrameLayout.LayoutParams(w, h)
            currentScale = 1f; translationXOffset = 0f; translationYOffset = 0f
            applyTransform()
            adapter.clearZoomEffect()
            // oldw > 0 excludes the first layout, where there are no resolved heights to redo.
            val widthChanged = oldw > 0 && w != oldw
            adapter.updateScreenDimensions(w, h)
            if (widthChanged) {
                // Page heights depend on the width — re-resolve and reload,
                // keeping the first visible page in place.
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                adapter.resetResolvedHeights()
                // Posted so the reload runs after the layout requested by the new layout params.
                recyclerView.post {
                    adapter.reloadAll()
                    if (firstVisible >= 0) recyclerView.scrollToPosition(firstVisible)
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════════════════════

    /** Slider 1..15 multiplies [AUTO_SCROLL_BASE_DP_PER_SEC] (40 dp/s) so
     *  speed 3 ≈ 120 dp/s. Pixel-per-frame math:
     *
     *    pxPerFrame = (speed × 40 × density) / refreshRate
     *
     *  rounded and kept at 1 px minimum. Calling again with the same speed
     *  while running stops auto-scroll; a different speed only retunes it. */
    fun toggleAutoScroll(speed: Float) {
        val clamped = speed.coerceIn(1f, 15f)
        if (isAutoScrolling) {
            // A repeat of the current clamped speed counts as a stop request, so speeds 15 and 20
            // both match a running 15.
            if (clamped == autoScrollSpeed) { stopAutoScrollInternal(); return }
            autoScrollSpeed = clamped
            autoScrollPxPerFrame = computePxPerFrame(clamped)
            return
        }
        autoScrollSpeed = clamped
        startAutoScrollSmooth()
    }

    /** Compute integer px/frame from the user speed slider + display refresh
     *  rate.
     *
     *  `round` (round-half-to-even) is used instead of truncating down:
     *  `1.0 → 1, 1.5 → 2, 2.0 → 2, 2.5 → 2`. */
    private fun computePxPerFrame(speed: Float): Int {
        val pxPerSecond = speed * AUTO_SCROLL_BASE_DP_PER_SEC * density
        // Example: speed 3 at density 2.75 gives 330 px/s. At 60 Hz that is 5.5, which rounds to 6
        // px per frame. At 120 Hz it is 2.75, which rounds to 3. Because the result is a whole
        // number of pixels, the real speed differs slightly from the slider value.
        val pxPerFrameFloat = round(pxPerSecond / getDisplayRefreshRate())
        return pxPerFrameFloat.toInt().coerceAtLeast(1)
    }

    /** Internal: spin up the Choreographer-driven `doFrame` loop. */
    private fun startAutoScrollSmooth() {
        val canScroll = if (isHorizontalMode) recyclerView.canScrollHorizontally(1)
                        else recyclerView.canScrollVertically(1)
        if (!canScroll) { stopAutoScrollInternal(); return }

        // Abort any in-flight zoom animation so it can't fight `scrollBy`
        // by mutating pivot + scaleX/Y in the same frame, and reset zoom.
        zoomAnimator?.cancel()
        // 1.05 is the zoom threshold used throughout. Scales from 1.0 to 1.05 are treated as
        // unzoomed.
        if (currentScale > 1.05f) {
            currentScale = 1f; translationXOffset = 0f; translationYOffset = 0f
            applyTransform()
            adapter.cancelHiResRequests()
            adapter.clearZoomEffect()
        }

        isAutoScrolling = true
        // The lock and performance mode are requested before computing px per frame. Both are
        // released only in stopAutoScrollInternal and destroy.
        keepScreenOn = true
        lockRefreshRate(true)
        setSustainedPerfMode(true)
        autoScrollPxPerFrame = computePxPerFrame(autoScrollSpeed)

        // Pre-emptive preload schedule: fire preloadAround every ~half a
        // screen of scrolled distance.
        autoScrollScreenPx = if (isHorizontalMode) {
            if (recyclerView.width > 0) recyclerView.width
            else context.resources.displayMetrics.widthPixels
        } else {
            if (recyclerView.height > 0) recyclerView.height
            else context.resources.displayMetrics.heightPixels
        }
        // ≈ half screen, independent of the user speed.
        autoScrollPreloadCheckPx = (autoScrollScreenPx / 2).coerceAtLeast(1)
        autoScrollPxSinceCheck = 0
        // Initial preload before motion begins.
        post { triggerAutoScrollPreload() }

        // Remove before posting so that restarting never leaves two callbacks queued. Two
        // callbacks would scroll twice per frame.
        choreographer.removeFrameCallback(autoScrollFrameCallback)
        choreographer.postFrameCallback(autoScrollFrameCallback)
    }

    /** Preload around the leading visible item. */
    private fun triggerAutoScrollPreload() {
        val center = if (isHorizontalMode) layoutManager.findFirstVisibleItemPosition()
                     else layoutManager.findLastVisibleItemPosition()
        if (center == RecyclerView.NO_POSITION) return
        lastPreloadCenter = center
        adapter.preloadAround(center)
    }

    fun scrollToEdge(edge: String, animated: Boolean) {
        if (isAutoScrolling) stopAutoScrollInternal()
        val target = when (edge.lowercase()) {
            "bottom", "last" -> (adapter.itemCount - 1).coerceAtLeast(0)
            "top", "first"   -> 0
            else -> return
        }
        if (animated) {
            val current = layoutManager.findFirstVisibleItemPosition()
            // For long jumps, hop to 3 items before the target first so the
            // smooth scroll only covers a short distance.
            if (abs(target - current) > 5) {
                // Example: from 2 to 40 the list jumps to 37 and smooth-scrolls 3 items. From 40
                // to 0 it jumps to 3.
                val inter = if (target > current) target - 3 else target + 3
                // The clamp keeps the hop inside lists shorter than three items.
                recyclerView.scrollToPosition(inter.coerceIn(0, (adapter.itemCount - 1).coerceAtLeast(0)))
                recyclerView.post { recyclerView.smoothScrollToPosition(target) }
            } else {
                recyclerView.smoothScrollToPosition(target)
            }
        } else {
            recyclerView.scrollToPosition(target)
        }
    }

    fun setDisplayMode(mode: String) {
        val toHorizontal = mode.lowercase() == "horizontal"
        if (toHorizontal == isHorizontalMode) return
        if (isAutoScrolling) stopAutoScrollInternal()
        isHorizontalMode = toHorizontal
        lastReportedIndex = -1
        currentScale = 1f; translationXOffset = 0f; translationYOffset = 0f; applyTransform(); adapter.clearZoomEffect()
        // Captured before the swap, because the new manager has no laid-out children to query.
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        layoutManager = LinearLayoutManager(context, if (isHorizontalMode) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        if (isHorizontalMode) {
            if (pagerSnapHelper == null) pagerSnapHelper = PagerSnapHelper()
            // In horizontal mode PagerSnapHelper snaps to one page. Passing null detaches it for
            // vertical scrolling.
            pagerSnapHelper?.attachToRecyclerView(recyclerView)
        } else {
            pagerSnapHelper?.attachToRecyclerView(null)
        }
        adapter.setHorizontalMode(isHorizontalMode)
        if (firstVisible != RecyclerView.NO_POSITION) recyclerView.scrollToPosition(firstVisible)
        // The pull-to-next hint only applies vertically; the intercept check also requires
        // vertical mode.
        overscrollHint.visibility = if (isHorizontalMode) GONE else VISIBLE
        Log.d(TAG, "setDisplayMode — $mode, horizontal=$isHorizontalMode")
    }

    /** Jump to a specific image index (page picker). */
    fun scrollToIndex(index: Int, animated: Boolean, haptic: Boolean = false) {
        val total = adapter.itemCount
        if (total == 0) return
        val clamped = index.coerceIn(0, total - 1)
        if (isAutoScrolling) stopAutoScrollInternal()
        if (currentScale > 1.05f) {
            currentScale = 1f; translationXOffset = 0f; translationYOffset = 0f
            applyTransform(); adapter.clearZoomEffect()
        }
        if (animated) recyclerView.smoothScrollToPosition(clamped)
        else layoutManager.scrollToPositionWithOffset(clamped, 0)
        if (haptic) triggerScrubTickHaptic()
        // Proactive preload at the destination so a scrub into an
        // unloaded area doesn't wait for the next IDLE preload.
        post {
            lastPreloadCenter = clamped
            adapter.preloadAround(clamped)
        }
    }

    private fun triggerScrubTickHaptic() {
        if (!canVibrate) return
        try {
            val v = vibrator ?: return
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    @Suppress("DEPRECATION")
                    v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
                }
                else -> {
                    @Suppress("DEPRECATION")
                    v.vibrate(10)
                }
            }
        } catch (_: Throwable) { /* vibration unavailable — ignore */ }
    }

    fun dismissPullUp() {
        overscrollAnimator?.cancel()
        overscrollHint.dismiss()
        animateOverscrollTo(0f)
        isPullingUp = false
        totalPullDistance = 0f
    }

    fun resetCurrentIndex() { lastReportedIndex = -1; lastPreloadCenter = -1 }

    fun updateImagesWithPositionLock(images: List<ImageData>, maintainPos: Boolean) {
        if (!maintainPos) { resetCurrentIndex(); adapter.updateImages(images); return }
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        val v = layoutManager.findViewByPosition(firstPos)
        val offset = v?.top ?: 0
        // Example: the list shrinks from 30 to 10 with item 15 at the top, giving target 9. Offset
        // 0 is used there, because the old pixel offset belonged to a different item.
        val target = firstPos.coerceAtMost((images.size - 1).coerceAtLeast(0))
        adapter.updateImages(images, maxOf(0, target))
        // The old top offset is kept only when the same item stays at the top.
        layoutManager.scrollToPositionWithOffset(target, if (target >= firstPos) offset else 0)
        lastReportedIndex = -1
        computeAndReportCurrentIndex()
    }

    /** Page transition. The outgoing page slides/fades out over 150 ms,
     *  the new images are swapped in, and the incoming page slides/fades
     *  in over 150 ms (DecelerateInterpolator). `direction`: "down",
     *  "left", "right" or "fade"; anything else slides like "right". */
    fun transitionImages(images: List<ImageData>, direction: String) {
        if (isTransitioning) {
            transitionAnimator?.cancel()
            recyclerView.translationX = 0f; recyclerView.translationY = 0f; recyclerView.alpha = 1f
            isTransitioning = false
        }
        isTransitioning = true
        lastReportedIndex = -1
        lastPreloadCenter = -1
        if (isAutoScrolling) stopAutoScrollInternal()
        overscrollAnimator?.cancel()
        recyclerView.translationY = 0f
        overscrollHint.dismiss()
        isPullingUp = false; totalPullDistance = 0f
        currentScale = 1f; translationXOffset = 0f; translationYOffset = 0f
        applyTransform(); adapter.clearZoomEffect()

        // Before the first layout the size is 0, so the screen size gives the slide distance.
        val w = if (width > 0) width.toFloat() else context.resources.displayMetrics.widthPixels.toFloat()
        val h = if (height > 0) height.toFloat() else context.resources.displayMetrics.heightPixels.toFloat()
        // Outgoing end offset / incoming start offset per direction.
        // Anything unrecognised falls back to the "right" slide.
        val isFade = direction.lowercase() == "fade"
        val outgoingEnd: FloatArray
        val incomingStart: FloatArray
        when (direction.lowercase()) {
            "down" -> { outgoingEnd = floatArrayOf(0f, -h); incomingStart = floatArrayOf(0f, h) }
            "left" -> { outgoingEnd = floatArrayOf(w, 0f); incomingStart = floatArrayOf(-w, 0f) }
            "right" -> { outgoingEnd = floatArrayOf(-w, 0f); incomingStart = floatArrayOf(w, 0f) }
            "fade" -> { outgoingEnd = floatArrayOf(0f, 0f); incomingStart = floatArrayOf(0f, 0f) }
            else -> { outgoingEnd = floatArrayOf(-w, 0f); incomingStart = floatArrayOf(w, 0f) }
        }

        val outgoingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = TRANSITION_DURATION_MS / 2
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val p = anim.animatedValue as Float
                recyclerView.translationX = outgoingEnd[0] * p
                recyclerView.translationY = outgoingEnd[1] * p
                // Non-fade slides dim to 0.7 and the incoming page starts at 0.7, so alpha has no
                // jump at the midpoint.
                recyclerView.alpha = if (isFade) (1f - p) else (1f - p * 0.3f)
            }
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false
                override fun onAnimationCancel(a: Animator) { cancelled = true }
                override fun onAnimationEnd(a: Animator) {
                    // A cancelled outgoing half (a newer transition, or destroy) swaps nothing.
                    if (cancelled) return
                    // The images are swapped and the list is reset to the top at the midpoint,
                    // while the list is off-screen or transparent.
                    adapter.updateImages(images)
                    recyclerView.scrollToPosition(0)
                    recyclerView.translationX = incomingStart[0]
                    recyclerView.translationY = incomingStart[1]
                    recyclerView.alpha = if (isFade) 0f else 0.7f
                    val incomingAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = TRANSITION_DURATION_MS / 2
                        interpolator = DecelerateInterpolator()
                        addUpdateListener { a2 ->
                            val p2 = a2.animatedValue as Float
                            recyclerView.translationX = incomingStart[0] * (1f - p2)
                            recyclerView.translationY = incomingStart[1] * (1f - p2)
                            recyclerView.alpha = if (isFade) p2 else (0.7f + 0.3f * p2)
                        }
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(a3: Animator) {
                                recyclerView.translationX = 0f; recyclerView.translationY = 0f; recyclerView.alpha = 1f
                                isTransitioning = false
                                transitionAnimator = null
                                callback?.onTransitionCompleted()
                            }
                        })
                    }
                    // transitionAnimator always points at the half currently running, so a restart
                    // or destroy cancels the live animator.
                    transitionAnimator = incomingAnimator
                    incomingAnimator.start()
                }
            })
        }
        transitionAnimator = outgoingAnimator
        outgoingAnimator.start()
    }

    // ═══════════════════════════════════════════════════════════════
    // Touch handling
    // ═══════════════════════════════════════════════════════════════

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // During a transition every event is consumed and nothing reaches the list.
        if (isTransitioning) return true
        // Single-finger events at 1× skip the scale detector. Quick scale is off, so a
        // double-tap-drag does not zoom, and double taps are handled by gestureDetector.
        if (currentScale > 1.05f || ev.pointerCount > 1) scaleGestureDetector.onTouchEvent(ev)
        gestureDetector.onTouchEvent(ev)
        // Any new touch stops auto-scroll, but the event is still dispatched normally afterwards.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && isAutoScrolling) stopAutoScrollInternal()
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isTransitioning) return true
        if (isScaling) return true
        if (currentScale > 1.05f && isPanning) return true
        // Once the pull has engaged, every later event of the gesture is routed to onTouchEvent.
        if (isPullingUp) return true

        // Engage the pull-up state when (a) we are not horizontal, (b) not
        // zoomed, (c) the RV is at its bottom edge, and (d) the finger has
        // moved more than 5 px upward since the last recorded touch.
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && !isHorizontalMode &&
            currentScale <= 1.05f && !overscrollHint.isSettled && !recyclerView.canScrollVertically(1)) {
            // lastTouchY is set on ACTION_DOWN and is not updated by moves seen here. So while the
            // list is handling the gesture, dy is the distance travelled since the finger went
            // down, not since the previous move.
            val dy = ev.y - lastTouchY
            if (dy < -5f) {
                // Last-chapter hint — show the snackbar instead and do not
                // allow the overscroll to engage.
                if (isLastChapter) {
                    showLastChapterSnackbar()
                    // Returning false leaves the gesture with the list. The snackbar throttles
                    // itself, so repeated moves do not stack hints.
                    return false
                }
                isPullingUp = true
                pullStartY = ev.y
                totalPullDistance = 0f
                hasTriggeredPullHaptic = false
                // Pull distance is measured from the point of interception, so the first 5 px of
                // travel are not counted toward the threshold.
                return true
            }
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = ev.x; lastTouchY = ev.y; isPanning = false
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (currentScale > 1.05f) {
                    val dx = ev.x - lastTouchX; val dy = ev.y - lastTouchY
                    val absDx = abs(dx); val absDy = abs(dy)
                    // 10 px of slop before a zoomed drag becomes a pan. Horizontal dominance wins
                    // the comparison first.
                    if (absDx > absDy && absDx > 10f) { isPanning = true; return true }
                    else if (absDy > absDx && absDy > 10f) {
                        // Vertical pan can engage only if RV can't scroll in that direction.
                        val canUp = recyclerView.canScrollVertically(-1)
                        val canDown = recyclerView.canScrollVertically(1)
                        // A vertical drag is taken as a pan only at an edge the list cannot scroll
                        // past. Any other vertical drag is left to the RecyclerView.
                        val wantsScroll = (dy > 0 && !canUp) || (dy < 0 && !canDown)
                        if (wantsScroll) { isPanning = true; return true }
                    }
                }
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (isTransitioning) return true
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastTouchX = ev.x; lastTouchY = ev.y }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - lastTouchX
                val dy = ev.y - lastTouchY
                if (isPullingUp && !overscrollHint.isSettled) {
                    // Finger travel is damped by ELASTIC_FACTOR. A 300 px drag moves the list 105
                    // px. At density 2.75 the 100 dp threshold is 275 px, which needs about 786 px
                    // of finger travel.
                    totalPullDistance = ((pullStartY - ev.y) * ELASTIC_FACTOR).coerceAtLeast(0f)
                    recyclerView.translationY = -totalPullDistance
                    overscrollHint.updateProgress(totalPullDistance / pullThresholdPx)
                    // The haptic fires once per pull; hasTriggeredPullHaptic is reset when a pull
                    // engages.
                    if (!hasTriggeredPullHaptic && totalPullDistance >= pullThresholdPx) {
                        hasTriggeredPullHaptic = true
                        triggerPullHaptic()
                    }
                } else if (currentScale > 1.05f) {
                    handlePan(dx, dy)
                }
                lastTouchX = ev.x; lastTouchY = ev.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isPullingUp && !overscrollHint.isSettled) {
                    // Crossing the threshold parks the list at overscrollSettlePx (72 dp), not at
                    // the 100 dp threshold. The list stays raised until dismissPullUp or a
                    // transition brings it back to 0.
                    if (totalPullDistance >= pullThresholdPx) {
                        overscrollHint.settle()
                        animateOverscrollTo(-overscrollSettlePx)
                        callback?.onPullUpTriggered()
                    } else {
                        overscrollHint.reset()
                        animateOverscrollTo(0f)
                    }
                    isPullingUp = false; totalPullDistance = 0f
                }
                isPanning = false; isScaling = false
            }
        }
        // Always consumes, so this view keeps receiving the rest of a gesture it has intercepted.
        return true
    }

    private fun handlePan(dx: Float, dy: Float) {
        val canUp = recyclerView.canScrollVertically(-1)
        val canDown = recyclerView.canScrollVertically(1)
        translationXOffset += dx
        // Vertical pan moves the transform only when the list cannot scroll further that way.
        // Otherwise the list itself scrolls the zoomed content.
        if (dy > 0 && !canUp) translationYOffset += dy
        else if (dy < 0 && !canDown) translationYOffset += dy
        clampTranslation()
        applyTransform()
    }

    private fun clampTranslation() {
        // Scaled about the centre, the content overhangs each side by width × (scale − 1) / 2. At
        // width 1080 and scale 2 the pan range is ±540 px, so no background shows past either
        // edge.
        val maxX = (width * (currentScale - 1f)) / 2f
        translationXOffset = translationXOffset.coerceIn(-maxX, maxX)
        val maxY = (height * (currentScale - 1f)) / 2f
        translationYOffset = translationYOffset.coerceIn(-maxY, maxY)
    }

    /** Apply current pinch state to the RecyclerView. Zoom is anchored to
     *  the view CENTER (not the touch point). */
    private fun applyTransform() {
        // Skip pivot/scale writes while the scale stays at 1 — each setter
        // invalidates the RV layer and forces a re-paint, which during
        // auto-scroll would run in the same frame as scrollBy.
        if (currentScale != 1f || lastAppliedScale != 1f) {
            recyclerView.pivotX = width / 2f
            recyclerView.pivotY = height / 2f
            recyclerView.scaleX = currentScale
            recyclerView.scaleY = currentScale
            lastAppliedScale = currentScale
        }
        recyclerView.translationX = translationXOffset
        recyclerView.translationY = translationYOffset
    }

    /**
     * Used only after init, because the init block never calls applyTransform.
     */
    private var lastAppliedScale = 1f

    private fun animateZoomTo(targetScale: Float, fx: Float, fy: Float) {
        zoomAnimator?.cancel()
        val s = currentScale; val tx = translationXOffset; val ty = translationYOffset
        // Animating to 1.05 or below also eases the pan offset to zero. A zoom that stays above
        // 1.05 keeps the current offset, and clampTranslation trims it to the new range on every
        // frame.
        val etx = if (targetScale > 1.05f) tx else 0f
        val ety = if (targetScale > 1.05f) ty else 0f
        val a = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250L; interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                val newScale = s + (targetScale - s) * t
                // Must run before currentScale is assigned, because it compares the old scale with
                // the new one to detect a crossing of 1.05.
                updateZoomEffect(currentScale, newScale)
                currentScale = newScale
                translationXOffset = tx + (etx - tx) * t
                translationYOffset = ty + (ety - ty) * t
                clampTranslation(); applyTransform()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Hi-res requests start only above 1.5×. Between 1.05 and 1.5 the pages are
                    // zoomed but keep their current bitmaps.
                    if (targetScale > 1.5f) triggerHiResForVisibleItems() else adapter.cancelHiResRequests()
                }
            })
        }
        a.start(); zoomAnimator = a
    }

    private fun animateOverscrollTo(targetY: Float) {
        overscrollAnimator?.cancel()
        val currentY = recyclerView.translationY
        if (currentY == targetY) return
        val a = ValueAnimator.ofFloat(currentY, targetY).apply {
            duration = 250L; interpolator = DecelerateInterpolator()
            addUpdateListener { anim -> recyclerView.translationY = anim.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { overscrollAnimator = null }
            })
        }
        a.start(); overscrollAnimator = a
    }

    internal fun triggerHiResForVisibleItems() {
        if (currentScale <= 1.5f) return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return
        adapter.requestHiResForZoom(currentScale, (first..last).toList())
    }

    private fun updateZoomEffect(oldScale: Float, newScale: Float) {
        val was = oldScale > 1.05f; val now = newScale > 1.05f
        // The zoom effect toggles only when the scale crosses 1.05 in either direction, not on
        // every scale step.
        if (was == now) return
        if (now) adapter.applyZoomEffectForVisibleItems() else adapter.clearZoomEffect()
    }

    private fun reportCurrentIndex() {
        // Many onScrolled calls per frame collapse into a single posted report.
        if (indexReportScheduled) return
        indexReportScheduled = true
        post(indexReportRunnable)
    }

    private fun computeAndReportCurrentIndex() {
        val count = adapter.itemCount
        if (count == 0) return
        // The first item counts as current at the top edge and the last item at the bottom edge.
        // This lets a short final page be reported even when it never becomes the last visible
        // item mid-list.
        val index: Int = when {
            isHorizontalMode -> layoutManager.findFirstVisibleItemPosition()
            !recyclerView.canScrollVertically(-1) -> 0
            !recyclerView.canScrollVertically(1) -> count - 1
            else -> layoutManager.findLastVisibleItemPosition()
        }
        if (index == RecyclerView.NO_POSITION) return
        if (index == lastReportedIndex) return
        lastReportedIndex = index
        callback?.onCurrentIndexChanged(index)
    }

    private fun stopAutoScrollInternal() {
        // Idempotent: it is called from the frame loop, touch, mode change and navigation paths,
        // and only the first call after start has any effect.
        if (!isAutoScrolling) return
        isAutoScrolling = false
        keepScreenOn = false
        // Cancel the Choreographer-driven scroll loop and any pending
        // post-driven preload runnable so they can't fire after stop.
        choreographer.removeFrameCallback(autoScrollFrameCallback)
        removeCallbacks(autoScrollPreloadRunnable)
        autoScrollPxPerFrame = 0
        setSustainedPerfMode(false)
        lockRefreshRate(false)
        // Once motion ends, kick off one forward preload pass so anything
        // skipped during the throttled window gets fetched while idle.
        post { triggerAutoScrollPreload() }
        // Reports immediately because onScrolled reports were suppressed during auto-scroll.
        computeAndReportCurrentIndex()
        callback?.onAutoScrollStopped()
    }

    fun destroy() {
        adapter.cancelAllRequests()
        zoomAnimator?.cancel()
        transitionAnimator?.cancel()
        overscrollAnimator?.cancel()
        choreographer.removeFrameCallback(autoScrollFrameCallback)
        removeCallbacks(indexReportRunnable)
        removeCallbacks(autoScrollPreloadRunnable)
        snackbarDismissRunnable?.let { removeCallbacks(it) }
        snackbarView?.let { removeView(it) }
        snackbarView = null
        isAutoScrolling = false
        keepScreenOn = false
        isTransitioning = false
        // Drop the perf gates so leaving the reader doesn't leave the
        // panel or device clamped. setSustainedPerfMode + lockRefreshRate
        // no-op when there is no host Activity.
        setSustainedPerfMode(false)
        lockRefreshRate(false)
    }

    /** Show a lightweight auto-dismissing hint at the bottom of the
     *  screen when the user pulls up at the last chapter — a rounded
     *  card pinned to the bottom edge with a 16dp horizontal margin +
     *  24dp bottom margin, fades in over 0.2s, holds for 2s, fades
     *  out over 0.2s. Throttled to 1 show per 2.5s. */
    private fun showLastChapterSnackbar() {
        val now = System.currentTimeMillis()
        // Example: a second pull 1000 ms after the first is ignored. The throttle of 2500 ms
        // outlasts the 2000 ms hold plus the 200 ms fade.
        if (now - lastSnackbarTime < 2500L) return
        lastSnackbarTime = now

        val message = if (lastChapterMessage.isNotEmpty()) lastChapterMessage else "Ini adalah chapter terakhir"

        // Lazy-create or mutate the snackbar view so animations
        // chain off the same view in case the user spams the gesture.
        val sv = snackbarView
        // Reusing the live view cancels its fade-out and restarts the hold, so only one snackbar
        // exists at a time.
        if (sv != null) {
            sv.text = message
            sv.alpha = 1f
            sv.animate().cancel()
        } else {
            val hMargin = dpToPxI(16f)
            val bottomMargin = dpToPxI(24f)
            val padH = dpToPxI(20f)
            val padV = dpToPxI(12f)

            val tv = TextView(context).apply {
                text = message
                setTextColor(theme.textPrimary)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(padH, padV, padH, padV)
                background = GradientDrawable().apply {
                    setColor(theme.cardBg)
                    cornerRadius = dpToPxF(12f)
                    setStroke(1, theme.cardBorder)
                }
                elevation = dpToPxF(6f)
                alpha = 0f
            }
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply {
                setMargins(hMargin, 0, hMargin, bottomMargin)
            }
            addView(tv, lp)
            snackbarView = tv
            tv.animate().alpha(1f).setDuration(200L).start()
        }

        // Drops the pending dismissal so the 2000 ms hold restarts from this show.
        snackbarDismissRunnable?.let { removeCallbacks(it) }
        snackbarDismissRunnable = Runnable {
            snackbarView?.let { v ->
                v.animate().alpha(0f).setDuration(200L).withEndAction {
                    // The view is removed only after the fade ends, then the reference is cleared
                    // so the next show creates a fresh view.
                    snackbarView?.let { vv -> removeView(vv) }
                    snackbarView = null
                }.start()
            }
        }
        postDelayed(snackbarDismissRunnable, 2000)
    }

    private fun dpToPxI(dp: Float): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics
        ).toInt()

    /** Cached system Vibrator — null on devices without one. Lazy so we
     *  don't pay the service lookup cost when never used. */
    private val vibrator: Vibrator? by lazy {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (_: Throwable) { null }
    }

    /** True when the device exposes vibrator hardware. False when there
     *  is no vibrator or the check throws. */
    private val canVibrate: Boolean by lazy {
        try { vibrator?.hasVibrator() == true } catch (_: Throwable) { false }
    }

    /** Fire a haptic at the pull-up trigger crossing.
     *
     *  API tier:
     *    - API 29+: predefined `EFFECT_CLICK`
     *    - API 26+: one-shot 25 ms vibration
     *    - below: legacy 25 ms vibrate
     *  Without a usable vibrator, falls back to
     *  `View.performHapticFeedback(LONG_PRESS)`.
     *
     *  Vibrator failures (e.g. a missing VIBRATE permission) are caught
     *  so the pull gesture never crashes. */
    @SuppressLint("MissingPermission")
    private fun triggerPullHaptic() {
        if (canVibrate) {
            try {
                val v = vibrator
                if (v != null) {
                    when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                            v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                            return
                        }
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                            @Suppress("DEPRECATION")
                            v.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE))
                            return
                        }
                        else -> {
                            @Suppress("DEPRECATION")
                            v.vibrate(25)
                            return
                        }
                    }
                }
            } catch (_: Throwable) { /* vibrator failed — fall through */ }
        }
        // Reached only when no vibrator is present, the vibrator is null or it threw. Every
        // successful vibrate returns before this line.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    private fun dpToPxF(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics
        )
    }

    // ═══════════════════════════════════════════════════════════════
    // ImageAdapterCallback
    // ═══════════════════════════════════════════════════════════════

    override fun onImageLoaded(index: Int) {}
    override fun onImageError(index: Int) {}

    // ═══════════════════════════════════════════════════════════════
    // Gesture listeners
    // ═══════════════════════════════════════════════════════════════

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Cancels any zoom animation so the pinch starts from the current scale rather than
            // fighting the animator.
            isScaling = true; zoomAnimator?.cancel(); return true
        }
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val delta = detector.scaleFactor
            // scaleFactor is relative to the previous event, so scales multiply: 2.0 × 1.1 gives
            // 2.2. The result is clamped to 1–4.
            val newScale = (currentScale * delta).coerceIn(MIN_SCALE, MAX_SCALE)
            updateZoomEffect(currentScale, newScale)
            currentScale = newScale
            clampTranslation(); applyTransform(); return true
        }
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            isScaling = false
            // Auto snap-back: pinch < 1.05× settles at 1.0× so the panel
            // returns to scale==1 + translation==0 once the fingers lift.
            // animateZoomTo handles the smooth ease-out. A double-tap
            // (see TapGestureListener.onDoubleTap) bumps to 2.0× from 1×.
            if (currentScale < 1.05f) {
                // Pinches that end between 1.0 and 1.05 ease back to exactly 1 with zero pan.
                animateZoomTo(1f, width / 2f, height / 2f)
            } else {
                // Only requests hi-res above 1.5; triggerHiResForVisibleItems returns early
                // otherwise.
                triggerHiResForVisibleItems()
            }
        }
    }

    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Re-arms onScrollDown so the next forward scroll reports it again.
            scrollDownSent = false
            // Maps the tap from screen space back into the RecyclerView's own coordinates. The
            // list is scaled about its centre and then shifted by translationXOffset and
            // translationYOffset, so x = pivot − pivot/scale + tapX/scale − tx/scale, and y alike
            // with ty. For example, with width 1000, scale 2, tx 200 and a tap at 700, this gives
            // 250 + 350 − 100 = 500, which is the list's centre.
            val listX = (width / 2f - width / 2f / currentScale) + e.x / currentScale - translationXOffset / currentScale
            val listY = (height / 2f - height / 2f / currentScale) + e.y / currentScale - translationYOffset / currentScale
            // A tap outside any item reports -1.
            val child = recyclerView.findChildViewUnder(listX, listY) ?: run {
                callback?.onTap(-1)
                return true
            }
            val pos = recyclerView.getChildAdapterPosition(child)
            if (pos != RecyclerView.NO_POSITION) callback?.onTap(pos)
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Zoom cycle 1-2-3, then back to 1: past [DOUBLE_TAP_MAX] the
            // next double-tap collapses to 1×.
            val next = (floor(currentScale).toInt() + 1).toFloat()
            val target = if (next > DOUBLE_TAP_MAX) 1f else next
            animateZoomTo(target, e.x, e.y)
            return true
        }
    }
}
