/*
 * Robolectric tests that drive the comic reader platform view through its Flutter method channel,
 * much as Dart would, and check its rows, requests, transitions and disposal. Pages come from the
 * local image host, whose request log shows which URLs the reader fetched. Most tests call show to
 * set a list of pages, then settle or pass to let loading and animation run before asserting on
 * rowStates, row heights and that request log. Timing helpers such as pass, frames and
 * framesAsTheClockMoves control when queued work and animation frames run.
 */
package com.gardadex.baca_komik_indo

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix the screen at 320 by 1600, so the row heights asserted below follow from a
 * 320 px width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class ReaderViewTest : ReaderFixture() {
    /**
     * The cast throws if the reader's list uses any layout manager other than a
     * LinearLayoutManager.
     */
    private fun firstVisible() = (reader.recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    @Test
    fun createdWithThemeColoursFromCreationParams() {
        assertEquals(0xFF112233.toInt(), (reader.background as ColorDrawable).color)
    }

    @Test
    fun themeParamsFallBackKeyByKey() {
        // The accent arrives as a Long (4285293567 is 0xFF6C63FF) and is still accepted; the error
        // value is a String, so it falls back to the default.
        val theme = NativeThemeColors.fromMap(mapOf("accent" to 4285293567L, "error" to "red", "cardBg" to 0x11223344))
        assertEquals(0xFF6C63FF.toInt(), theme.accent)
        assertEquals(Color.parseColor("#FF453A"), theme.error)
        assertEquals(0x11223344, theme.cardBg)
        // Comparing against a copy of the defaults proves that every key not given, and the
        // rejected error key, keeps its default value.
        assertEquals(NativeThemeColors.default().copy(accent = theme.accent, cardBg = 0x11223344), theme)
        assertEquals(NativeThemeColors.default(), NativeThemeColors.fromMap(null))
    }

    @Test
    fun updateImagesSizesRowsAtScreenWidthAndLoadsThePages() {
        show(pages("a", "b", "c"))
        assertEquals(mapOf(0 to "IMAGE", 1 to "IMAGE", 2 to "IMAGE"), rowStates(reader))
        // The expected heights match a 640 by 800 page scaled to the screen width: 800 × 320 / 640
        // = 400, and at width 480 the same page is 600.
        assertEquals(400, row(0).height)
        assertTrue(row(0).findViewWithTag<android.widget.ImageView>("img").drawable != null)
    }

    @Test
    fun pagesBelowTheViewportArePreloadedUpToTwoScreensAhead() {
        show(pages(*Array(14) { "p$it" }))
        // With 400 px rows on a 1600 px screen, 1600 / 400 = 4 rows are bound at first.
        assertEquals(4, rowStates(reader).size)
        // Preload starts at page 2 and reaches 3200 px (two 1600 px screens) ahead: pages 3 to 10.
        waitFor { host.requests.any { "/p10.png" in it } }
        // The extra wait gives any loads past the two-screen limit time to start, so their absence
        // in the log means something.
        pass(300)
        assertFalse(host.requests.any { "/p11.png" in it || "/p12.png" in it })
    }

    @Test
    fun rowsWithoutSizeOrOversizedShowTheirPanelsAndAreNeverRequested() {
        show(listOf(
            page("ok"),
            mapOf("url" to host.url(640, 800, "nosize")),
            page("tall", 1000, 4001),
            page("wide", 5000, 5000),
            page("limit", 1000, 4000),
        ))
        // A row with no size fails at once, and 1000 by 4000 still loads, so 4000 is the largest
        // height that is not oversized.
        assertEquals(mapOf(0 to "IMAGE", 1 to "FAILED", 2 to "OVERSIZED", 3 to "OVERSIZED", 4 to "IMAGE"), rowStates(reader))
        assertEquals(300, row(1).height)
        assertEquals(300, row(2).height)
        assertFalse(host.requests.any { "nosize" in it || "tall" in it || "wide" in it })
    }

    @Test
    fun updateAndTransitionWithoutImagesAreInvalidAndUnknownMethodsNotImplemented() {
        assertEquals(Answer("error", "INVALID_ARGS"), method("updateImages"))
        assertEquals(Answer("error", "INVALID_ARGS"), method("transitionImages", mapOf("direction" to "down")))
        assertEquals("notImplemented", method("zoomTo").kind)
    }

    @Test
    fun aShorterChapterSetAsTheListScrollsBindsOnlyItsOwnPages() {
        show(pages(*Array(12) { "p$it" }))
        // The one-page list replaces twelve pages while row 3 is bound, and after the scroll only
        // index 0 may have a row state.
        reader.updateImagesWithPositionLock(listOf(ImageData(host.url(640, 800, "short"), 640, 800)), false)
        reader.recyclerView.scrollBy(0, 400)
        settle()
        assertEquals(mapOf(0 to "IMAGE"), rowStates(reader))
    }

    @Test
    fun aFailedPageRetriesOnTapUntilTheThirdRetryFails() {
        show(listOf(page("ok"), mapOf("url" to host.missingUrl("gone"), "w" to 640, "h" to 800)))
        val firstTry = host.requests.count { "gone" in it }
        // Each pass checks the attempt count before tapping reload, so the three taps give 0/3,
        // 1/3 and 2/3, and then FAILED.
        for (n in 0..2) {
            assertEquals("ERROR Percobaan $n/3", rowStates(reader)[1])
            row(1).findViewWithTag<android.view.View>("reload_btn").performClick()
            settle()
        }
        assertEquals("FAILED", rowStates(reader)[1])
        assertEquals(firstTry + 3, host.requests.count { "gone" in it })
    }

    @Test
    fun reloadLoadsEveryPageAgainButTheOversized() {
        show(listOf(page("ok"), mapOf("url" to host.url(640, 800, "nosize")), mapOf("url" to host.missingUrl("gone"), "w" to 640, "h" to 800),
            page("tall", 1000, 4001)))
        val before = host.requests.count { "gone" in it }
        assertEquals("FAILED", rowStates(reader)[1])

        method("reload")
        settle()
        // Reload resets the retry count to 0/3, and the row with no size now loads, while the
        // oversized row stays as it was.
        assertEquals(mapOf(0 to "IMAGE", 1 to "IMAGE", 2 to "ERROR Percobaan 0/3", 3 to "OVERSIZED"), rowStates(reader))
        assertEquals(before + 1, host.requests.count { "gone" in it })
        assertFalse(host.requests.any { "tall" in it })
    }

    @Test
    fun maintainPositionKeepsTheTopPage() {
        show(pages("a", "b", "c", "d", "e", "f", "g", "h"))
        method("scrollToIndex", mapOf("index" to 3))
        settle()
        assertEquals(3, firstVisible())
        // The new list is set with maintainPosition, so index 3 must still be the first visible
        // row after the swap.
        show(pages("a2", "b2", "c2", "d2", "e2", "f2", "g2", "h2"), maintainPosition = true)
        assertEquals(3, firstVisible())
        assertEquals("IMAGE", rowStates(reader)[3])
    }

    @Test
    fun transitionImagesInEveryDirectionSwapsThePagesAndReportsCompletion() {
        show(pages("a", "b"))
        for (direction in listOf("down", "left", "right", "fade")) {
            events.clear()
            assertEquals("success", method("transitionImages", mapOf("images" to pages("$direction-1", "$direction-2", "$direction-3"), "direction" to direction)).kind)
            pass(400)
            settle()
            assertTrue(eventNames().contains("transitionCompleted"))
            assertEquals(3, reader.adapter.itemCount)
            assertTrue(host.requests.any { "$direction-1" in it })
            // After every direction, the translation and alpha must be back at rest, or the next
            // transition would start from a shifted or faded list.
            assertEquals(0f, reader.recyclerView.translationX, 0f)
            assertEquals(1f, reader.recyclerView.alpha, 0f)
        }

        // A transition started during another's outgoing half replaces it: one swap, one completion.
        // Frames follow the clock so that the first transition can be caught halfway.
        framesAsTheClockMoves()
        events.clear()
        method("transitionImages", mapOf("images" to pages("x"), "direction" to "down"))
        pass(30)
        // The second call comes 30 ms into the first transition, which is still in its outgoing
        // half, so only the y pages may end up shown.
        method("transitionImages", mapOf("images" to pages("y1", "y2"), "direction" to "down"))
        frames(640)
        settle()
        assertEquals(1, eventNames().count { it == "transitionCompleted" })
        assertEquals(2, reader.adapter.itemCount)
    }

    @Test
    fun aSizeChangeReResolvesRowsAtTheNewWidthAndKeepsTheFirstPage() {
        show(pages("a", "b", "c", "d", "e", "f", "g", "h"))
        method("scrollToIndex", mapOf("index" to 2))
        settle()
        reader.layoutParams = FrameLayout.LayoutParams(480, 1600)
        // Idling the main looper lets the layout change take effect before settle runs.
        shadowOf(Looper.getMainLooper()).idle()
        settle()
        assertEquals(2, firstVisible())
        assertEquals(600, row(2).height)
        assertEquals("IMAGE", rowStates(reader)[2])
    }

    @Test
    fun disposeDestroysTheViewAndClearsBothChannels() {
        show(pages("a"))
        framesAsTheClockMoves()
        method("transitionImages", mapOf("images" to pages("next1", "next2"), "direction" to "down"))
        pass(30)
        // The view is disposed while a transition is under way, so the pending swap must never
        // apply.
        controller.get().flutterEngine.platformViewsController.disposeView(viewId)
        pass(400)
        assertNull(reader.parent)
        assertEquals(1, reader.adapter.itemCount)
        assertFalse(host.requests.any { "next" in it })
        // Both answers being notImplemented show that disposal removed the method handler and the
        // stream handler from the messenger.
        assertEquals("notImplemented", method("reload").kind)
        assertEquals("notImplemented", dart.call(eventChannel, "listen").kind)
    }
}
