/*
 * Tests PullUpIndicatorView's answer to a pull. updatePull(distance, threshold) moves it up from a
 * 72 px offset and fades it in by distance over threshold, with the text flipping once the
 * threshold is reached. settle keeps it fully shown, so later pulls and bounceBack leave it alone
 * until dismiss hides and resets it. bounceBack hides a pull short of the threshold. Animations
 * run by passing 400 ms of the main looper.
 */
package com.gardadex.baca_komik_indo

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PullUpIndicatorViewTest {
    private val view = PullUpIndicatorView(RuntimeEnvironment.getApplication())
    /**
     * The label is the second child of the view's first child.
     */
    private val text = (view.getChildAt(0) as ViewGroup).getChildAt(1) as TextView
    private val pull = "Tarik ke atas untuk chapter selanjutnya"
    private val release = "Lepas untuk ke chapter selanjutnya"

    /**
     * 400 ms of the looper's clock lets each animation run to its end.
     */
    private fun animate() = pass(400)

    private fun assertHidden() {
        // Hidden means pushed 72 px down, transparent and at zero progress.
        assertEquals(72f, view.translationY)
        assertEquals(0f, view.alpha)
        assertEquals(0f, view.progress)
    }

    @Test
    fun updatePullSlidesAndFadesWithThePullAndFlipsTheTextAtTheThreshold() {
        assertHidden()
        view.updatePull(50f, 100f)
        // A pull of 50 of 100 gives progress 0.5: 72 x (1 - 0.5) = 36 px and alpha 0.5.
        assertEquals(36f, view.translationY)
        assertEquals(0.5f, view.alpha)
        assertEquals(pull, text.text)
        // A pull of 150 past the threshold of 100 is clamped to progress 1.
        view.updatePull(150f, 100f)
        assertEquals(0f, view.translationY)
        assertEquals(1f, view.alpha)
        assertEquals(1f, view.progress)
        assertEquals(release, text.text)
    }

    @Test
    fun settleIgnoresPullsAndBounceBackUntilDismissHidesIt() {
        view.updatePull(40f, 100f)
        // A pull of only 40 of 100 still ends fully shown once settled.
        view.settle()
        animate()
        assertTrue(view.isSettled)
        // A settled indicator ignores this smaller pull and the bounceBack after it.
        view.updatePull(10f, 100f)
        view.bounceBack()
        animate()
        assertEquals(1f, view.progress)
        assertEquals(release, text.text)
        assertEquals(1f, view.alpha)

        view.dismiss()
        animate()
        // dismiss also clears the settled state and puts back the pull text.
        assertFalse(view.isSettled)
        assertHidden()
        assertEquals(pull, text.text)
    }

    @Test
    fun bounceBackHidesAShortPull() {
        // 60 of 100 stays below the threshold, so bounceBack hides it.
        view.updatePull(60f, 100f)
        view.bounceBack()
        animate()
        assertHidden()
    }
}
