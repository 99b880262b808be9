package com.gardadex.baca_komik_indo

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What Dart gets back from a method call: "success", "error" (with its code) or "notImplemented". */
data class Answer(val kind: String, val value: Any?)

/** Dart's invokeMethod, through the engine stand-in; the main looper runs what the call posted. */
fun DartExecutor.call(channel: String, method: String, arguments: Any? = null): Answer {
    var answer: Answer? = null
    invokeMethod(channel, method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { answer = Answer("success", result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer = Answer("error", errorCode)
        }
        override fun notImplemented() { answer = Answer("notImplemented", null) }
    })
    shadowOf(Looper.getMainLooper()).idle()
    return checkNotNull(answer) { "$method on $channel was not answered" }
}

/** Runs the main looper while [ms] of its clock pass. */
fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/** Animation frames come at 60 Hz as the clock moves, rather than all at once within one idle. */
fun framesAsTheClockMoves() {
    org.robolectric.shadows.ShadowChoreographer.setPaused(true)
    org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
}

/** Lets [ms] of frames run, one 16 ms frame at a time. */
fun frames(ms: Long) = repeat((ms / 16).toInt()) { pass(16) }

/** Runs the main looper, with time passing, until [done] holds; background work (Glide) goes on meanwhile. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        pass(16)
        Thread.sleep(5)
    }
}

/** What a reader row shows: IMAGE, LOADING, ERROR with its "Percobaan n/3", FAILED or OVERSIZED. */
fun rowState(row: android.view.View): String {
    fun visible(tag: String) = row.findViewWithTag<android.view.View>(tag).visibility == android.view.View.VISIBLE
    return when {
        visible("reload_container") -> "ERROR " + row.findViewWithTag<android.widget.TextView>("reload_sub").text
        visible("error_container") -> "FAILED"
        visible("oversized_container") -> "OVERSIZED"
        visible("img") -> "IMAGE"
        visible("progress") -> "LOADING"
        else -> "EMPTY"
    }
}

/** The state of every row the list has laid out, by adapter position. */
fun rowStates(reader: ZoomableRecyclerView): Map<Int, String> {
    val rv = reader.recyclerView
    return (0 until rv.childCount).map { rv.getChildAt(it) }
        .associate { rv.getChildAdapterPosition(it) to rowState(it) }.toSortedMap()
}
