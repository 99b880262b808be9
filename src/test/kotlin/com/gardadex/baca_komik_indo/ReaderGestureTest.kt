/*
 * Drives the reader view with synthetic touches and method-channel calls on a 320 x 1600 px
 * screen, where each 640 x 800 test page is 400 px high. touch, tap, doubleTap, drag and pinch
 * send MotionEvents straight to the reader and pass main-looper time after each one, so the
 * gesture detectors see real timing. The tests cover scrolling to an index or edge, display modes,
 * frame-driven auto-scroll, tap and scroll events, zoom and pan limits, the bicubic effect and
 * hi-res requests when zoomed, and the pull-up to the next chapter with the last-chapter snackbar.
 * The haptic checks read the shadow vibrator.
 */
package com.gardadex.baca_komik_indo

import android.graphics.RenderNode
import android.os.SystemClock
import android.os.VibratorManager
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class ReaderGestureTest : ReaderFixture() {
    /**
     * Getters, so each use reads the current list and layout manager.
     */
    private val rv get() = reader.recyclerView
    private val layout get() = rv.layoutManager as LinearLayoutManager
    private var downTime = 0L
    /**
     * With a vibrator reported present, haptic calls are recorded and
     * vibrationAttributesFromLastVibration shows them.
     */
    private val vibrator = shadowOf(reader.context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        .apply { setHasVibrator(true) }

    private fun touch(action: Int, x: Float, y: Float) {
        // Each event of one gesture shares the down time, as a real gesture's events do.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        reader.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
        pass(10)
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun doubleTap(x: Float = 160f, y: Float = 200f) {
        tap(x, y)
        // Taps 80 ms apart count as a double tap; the 400 ms after lets the zoom animation finish.
        pass(80)
        tap(x, y)
        pass(400)
    }

    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 10) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        // Moves are spaced evenly, so with 10 steps each move covers a tenth of the way.
        for (i in 1..steps) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)
        touch(MotionEvent.ACTION_UP, x1, y1)
    }

    /** Two fingers about the view's centre, from [fromSpan] to [toSpan] px apart. */
    private fun pinch(fromSpan: Float, toSpan: Float) {
        val start = SystemClock.uptimeMillis()
        fun event(action: Int, span: Float, pointers: Int): MotionEvent {
            val props = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // The fingers sit at x 160, span/2 above and below y 800, the screen's centre, so only
            // the span changes.
            val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 160f; y = 800f + (if (it == 0) -span else span) / 2; pressure = 1f; size = 1f } }
            return MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        reader.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, fromSpan, 1)); pass(10)
        // The second finger goes down as pointer index 1, encoded in the action's index bits.
        reader.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan, 2)); pass(10)
        for (i in 1..10) { reader.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * i / 10, 2)); pass(10) }
        reader.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan, 2)); pass(10)
        reader.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toSpan, 1)); pass(400)
    }

    /**
     * Twelve 400 px pages give 4800 px of content, 3200 px more than the screen.
     */
    private fun twelvePages() = show(pages(*Array(12) { "p$it" }))

    @Test
    fun scrollToIndexClampsAndScrollToEdgeTakesItsNames() {
        twelvePages()
        method("scrollToIndex", mapOf("index" to 4, "haptic" to true)); settle()
        assertEquals(4, layout.findFirstVisibleItemPosition())
        // haptic true makes the scroll vibrate.
        assertNotNull(vibrator.vibrationAttributesFromLastVibration)
        // 99 is clamped to the last page, 11; -3 to page 0.
        method("scrollToIndex", mapOf("index" to 99)); settle()
        assertEquals(11, layout.findLastVisibleItemPosition())
        method("scrollToIndex", mapOf("index" to -3)); settle()
        assertEquals(0, layout.findFirstVisibleItemPosition())
        // "bottom" and "last" both end at page 11, "top" and "first" at page 0.
        for ((edge, first, last) in listOf(Triple("bottom", null, 11), Triple("top", 0, null), Triple("last", null, 11), Triple("first", 0, null))) {
            method("scrollToEdge", mapOf("edge" to edge, "animated" to false)); settle()
            first?.let { assertEquals(edge, it, layout.findFirstVisibleItemPosition()) }
            last?.let { assertEquals(edge, it, layout.findLastVisibleItemPosition()) }
        }
    }

    @Test
    fun displayModeHorizontalPagesWithSnapAndFullPageFitAndVerticalRestores() {
        twelvePages()
        // Horizontal mode snaps one page per fling and fits each page within the full 320 px width
        // and screen height.
        method("setDisplayMode", mapOf("mode" to "horizontal")); settle()
        assertEquals(RecyclerView.HORIZONTAL, layout.orientation)
        assertTrue(rv.onFlingListener is PagerSnapHelper)
        assertEquals(RecyclerView.LayoutParams.MATCH_PARENT, row(0).layoutParams.height)
        assertEquals(ImageView.ScaleType.FIT_CENTER, row(0).findViewWithTag<ImageView>("img").scaleType)
        assertEquals(320, row(0).width)

        method("setDisplayMode", mapOf("mode" to "vertical")); settle()
        assertEquals(RecyclerView.VERTICAL, layout.orientation)
        assertNull(rv.onFlingListener)
        // Back in vertical mode a 640 x 800 page is 320 px wide and 400 px high.
        assertEquals(400, row(0).height)
        assertEquals(ImageView.ScaleType.FIT_XY, row(0).findViewWithTag<ImageView>("img").scaleType)
    }

    @Test
    fun autoScrollRunsOnFramesAndStopsOnTheSameSpeedATouchOrTheEnd() {
        twelvePages()
        // Frames then come only as the clock moves, so scroll distance follows elapsed time.
        framesAsTheClockMoves()
        // frames(1000) runs 62 frames of 16 ms; 100 to 140 px is about 1.6 to 2.3 px a frame.
        method("toggleAutoScroll", mapOf("speed" to 3.0)); frames(1000)
        val after1s = rv.computeVerticalScrollOffset()
        assertTrue("scrolled $after1s", after1s in 100..140)
        // A new speed changes the rate without stopping: double the speed, about double the
        // distance.
        method("toggleAutoScroll", mapOf("speed" to 6.0)); frames(1000)
        assertTrue(rv.computeVerticalScrollOffset() - after1s in 220..260)
        assertFalse("autoScrollStopped" in eventNames())
        // Toggling with the speed already in use stops auto-scroll, sending exactly one
        // autoScrollStopped.
        method("toggleAutoScroll", mapOf("speed" to 6.0)); frames(500)
        assertEquals(listOf("autoScrollStopped"), eventNames().filter { it == "autoScrollStopped" })
        val stoppedAt = rv.computeVerticalScrollOffset()
        frames(500)
        assertEquals(stoppedAt, rv.computeVerticalScrollOffset())

        events.clear()
        method("toggleAutoScroll", mapOf("speed" to 3.0)); frames(200)
        // A touch stops auto-scroll too.
        touch(MotionEvent.ACTION_DOWN, 160f, 800f)
        touch(MotionEvent.ACTION_UP, 160f, 800f)
        assertEquals(listOf("autoScrollStopped"), eventNames().filter { it == "autoScrollStopped" })

        events.clear()
        // At speed 15 for 8 s the list reaches its end, which stops auto-scroll with one event.
        method("toggleAutoScroll", mapOf("speed" to 15.0)); frames(8000)
        assertFalse(rv.canScrollVertically(1))
        assertEquals(listOf("autoScrollStopped"), eventNames().filter { it == "autoScrollStopped" })
    }

    @Test
    fun tapsScrollsAndTheCurrentPageAreReported() {
        twelvePages()
        // Showing pages reports page 0 as current.
        assertEquals(mapOf("event" to "currentIndexChanged", "index" to 0), events.last())
        // Page 0 spans y 0 to 400, so y 500 is page 1.
        tap(160f, 500f); pass(400)
        assertEquals(mapOf("event" to "tap", "index" to 1), events.last())

        rv.scrollBy(0, 50); pass(50); rv.scrollBy(0, 50); pass(50)
        // Two scrolls of 50 px send only one scrollDown.
        assertEquals(1, eventNames().count { it == "scrollDown" })
        tap(160f, 100f); pass(400)
        rv.scrollBy(0, 50); pass(50)
        // After the tap the next scroll sends scrollDown again.
        assertEquals(2, eventNames().count { it == "scrollDown" })

        method("scrollToEdge", mapOf("edge" to "bottom", "animated" to false)); settle()
        assertEquals(mapOf("event" to "currentIndexChanged", "index" to 11), events.last { it["event"] == "currentIndexChanged" })

        show(pages("only"))
        events.clear()
        tap(160f, 1000f); pass(400)
        // One 400 px page leaves y 1000 below any page, reported as index -1.
        assertEquals(mapOf("event" to "tap", "index" to -1), events.last())
    }

    @Test
    fun doubleTapCyclesZoomOneTwoThreeOne() {
        twelvePages()
        // Each double tap steps the scale: 1 to 2, 2 to 3, then 3 back to 1.
        for (scale in listOf(2f, 3f, 1f)) {
            doubleTap()
            assertEquals(scale, rv.scaleX, 0.001f)
            assertEquals(scale, rv.scaleY, 0.001f)
        }
    }

    @Test
    fun pinchStaysWithinOneToFour() {
        twelvePages()
        pinch(100f, 1000f)
        // A pinch to ten times the span stops at 4x; pinching back stops at 1x.
        assertEquals(4f, rv.scaleX, 0.001f)
        pinch(1000f, 100f)
        assertEquals(1f, rv.scaleX, 0.001f)
    }

    @Test
    fun zoomedPagesPanAndATapMapsThroughThePan() {
        show(pages("a", "b"))
        doubleTap(160f, 200f)
        drag(200f, 400f, 100f, 400f)
        // At 2x, dragging 100 px left pans the list 100 px left.
        assertEquals(-100f, rv.translationX, 0.5f)
        drag(160f, 600f, 160f, 900f)
        assertEquals(300f, rv.translationY, 0.5f)
        // At 2x about the centre (y 800), panned 300 px down, the screen's y 200 shows the content's
        // y 800 + (200 - 300 - 800) / 2 = 350: page 0.
        events.clear()
        tap(160f, 200f); pass(400)
        assertEquals(mapOf("event" to "tap", "index" to 0), events.last())

        // A chapter transition drops the pan, so the next zoom starts centred.
        method("transitionImages", mapOf("images" to pages("c", "d"), "direction" to "down"))
        pass(400); settle()
        doubleTap()
        // The pan was cleared, so this zoom has no vertical offset.
        assertEquals(0f, rv.translationY, 0f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aboveOnePointZeroFiveVisiblePagesGetTheBicubicEffectAndOneTimesClearsIt() {
        show(pages("a", "b"))
        // The ImageView's own RenderNode, read by reflection, shows which effect the page has.
        val node = ReflectionHelpers.getField<RenderNode>(row(0).findViewWithTag<ImageView>("img"), "mRenderNode")
        doubleTap()
        val effect = BicubicEffect.get()
        assertNotNull(effect)
        // RenderNode.setRenderEffect answers whether the effect changed: false, so the page has it.
        assertFalse(node.setRenderEffect(effect))
        doubleTap(); doubleTap() // 3x, then 1x
        assertFalse(node.setRenderEffect(null))
    }

    @Test
    fun aboveOnePointFiveVisiblePagesAreRequestedAtHigherResolution() {
        show(pages("a", "b"))
        val image = row(0).findViewWithTag<ImageView>("img")
        // The page is first decoded at its 320 px on-screen width.
        assertEquals(320, image.drawable.intrinsicWidth)
        doubleTap()
        // At 2x the page is requested again at 640 px, its full source width.
        waitFor { image.drawable.intrinsicWidth == 640 }
        // Back at 1x the hi-res request is cleared and the page shows its own decode again.
        doubleTap(); doubleTap()
        assertEquals(320, image.drawable.intrinsicWidth)
    }

    @Test
    fun aPageReboundWhileZoomedIsRequestedAtHigherResolutionAgain() {
        // Thirty pages let scrolling move row 0 far enough to be recycled and bound again.
        show(pages(*Array(30) { "p$it" }))
        fun width() = row(0).findViewWithTag<ImageView>("img").drawable.intrinsicWidth
        doubleTap()
        waitFor { width() == 640 }
        // 40 x 200 px down and back takes row 0 off screen and back, so it is bound anew.
        repeat(40) { rv.scrollBy(0, 200); pass(16) }
        repeat(40) { rv.scrollBy(0, -200); pass(16) }
        settle()
        // Rebound while still at 2x, the page shows its 320 px decode again.
        assertEquals(320, width())
        // A small pinch while zoomed brings the 640 px request back.
        pinch(400f, 440f)
        waitFor { width() == 640 }
    }

    @Test
    fun aPullPastTheThresholdSettlesAndTriggersAShortOneBouncesBack() {
        show(pages("a", "b"))
        drag(160f, 1000f, 160f, 900f)
        // A drag starting at y 1000 moves the list by nothing, with no haptic and no trigger.
        assertEquals(0f, rv.translationY, 0f)
        assertNull(vibrator.vibrationAttributesFromLastVibration)
        assertFalse("pullUpTriggered" in eventNames())

        // The pull engages 70 px up, at y 1330; the hint follows 0.35 of the finger's travel.
        touch(MotionEvent.ACTION_DOWN, 160f, 1400f)
        for (y in 1330 downTo 1050 step 70) touch(MotionEvent.ACTION_MOVE, 160f, y.toFloat())
        // From 1330 to 1050 is 280 px; 280 x 0.35 = 98, so -98.
        assertEquals(-98f, rv.translationY, 0.5f)
        assertNull(vibrator.vibrationAttributesFromLastVibration)
        touch(MotionEvent.ACTION_MOVE, 160f, 1000f)
        // At 1000 the travel is 330 px: 330 x 0.35 = 115.5; crossing the threshold here vibrates.
        assertEquals(-115.5f, rv.translationY, 0.5f)
        assertNotNull(vibrator.vibrationAttributesFromLastVibration)
        touch(MotionEvent.ACTION_UP, 160f, 1000f)
        pass(400)
        // On release the list settles 72 px up and sends pullUpTriggered once.
        assertEquals(-72f, rv.translationY, 0.5f)
        assertEquals(1, eventNames().count { it == "pullUpTriggered" })

        // dismissPullUp brings the list back to 0.
        method("dismissPullUp"); pass(400)
        assertEquals(0f, rv.translationY, 0f)
    }

    @Test
    fun atTheLastChapterAPullShowsTheSnackbarInstead() {
        show(pages("a", "b"))
        method("setLastChapter", mapOf("isLast" to true, "message" to "Tamat"))
        // A 700 px pull at the last chapter shows the snackbar and does not move the list.
        drag(160f, 1400f, 160f, 700f)
        assertEquals("Tamat", snackbar()?.text)
        assertEquals(0f, rv.translationY, 0f)
        assertFalse("pullUpTriggered" in eventNames())

        // After 3 s the snackbar is gone.
        pass(3000)
        assertNull(snackbar())
    }

    @Test
    fun theLastChapterSnackbarFallsBackToItsOwnMessage() {
        show(pages("a", "b"))
        method("setLastChapter", mapOf("isLast" to true))
        drag(160f, 1400f, 160f, 700f)
        // With no message passed, the view's own text is shown.
        assertEquals("Ini adalah chapter terakhir", snackbar()?.text)
    }

    /**
     * The snackbar is the first TextView among the reader's direct children, or null when none is
     * shown.
     */
    private fun snackbar() = (0 until reader.childCount).map { reader.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()
}
