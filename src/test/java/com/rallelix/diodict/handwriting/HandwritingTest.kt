/*
 * Drives Handwriting the way a user would. One helper builds it on a temporary key file and
 * folders. Another replays each stroke through the gesture callbacks. A third runs the main looper
 * until the candidate callback has stored its list in candidates.
 */
package com.rallelix.diodict.handwriting

import android.os.Looper
import android.view.MotionEvent
import com.rallelix.diodict.handwriting.define.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HandwritingTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private var candidates: ArrayList<String>? = null

    /** Set up as HandwritingBottomSheet does: engine, 40 candidates, language. */
    private fun handwriting(language: Int): Handwriting {
        val dhwr = tmp.newFolder("DHWR")
        val key = java.io.File(dhwr, "dhwr.key").apply { writeText("key") }
        val handwriting = Handwriting(key.path, tmp.root.path + "/", dhwr.path + "/", { candidates = it }, null)
        assertEquals(ErrorCode.ERR_NONE, handwriting.createEngine())
        handwriting.candidateSize = 40
        assertEquals(ErrorCode.ERR_NONE, handwriting.setLanguage(language))
        return handwriting
    }

    /** One stroke through the gesture callbacks, from its first point to its last. */
    private fun Handwriting.stroke(vararg points: Pair<Int, Int>) {
        val events = points.map { (x, y) -> MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x.toFloat(), y.toFloat(), 0) }
        onGestureStarted(null, events.first())
        // The last event goes both to onGesture and to onGestureEnded.
        events.drop(1).forEach { onGesture(null, it) }
        onGestureEnded(null, events.last())
    }

    private fun Handwriting.recognize(): List<String> {
        // Advances the main looper by waitingTime so that recognition posted with that delay runs.
        // candidates!! throws if the callback never fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitingTime))
        return candidates!!
    }

    @Test
    fun chineseCandidatesLoseTheListedRareHanja() {
        // 102 is Chinese (simplified plus traditional) in DHWR's language table. The three strokes
        // overlap in x, so they form one three-stroke character. Its candidates run through the
        // 3-, 2- and 4-stroke lines, which hold 亐, 丆, 尐 and 帀. A size of 40 takes in all of them,
        // so their absence shows they were filtered out.
        val handwriting = handwriting(102)
        // 三
        handwriting.stroke(0 to 0, 60 to 0)
        handwriting.stroke(5 to 30, 55 to 30)
        handwriting.stroke(0 to 60, 60 to 60)

        val result = handwriting.recognize()
        assertEquals("三", result[0])
        assertTrue(result.containsAll(listOf("大", "二", "中")))
        // 亐 and 丆 are in HanjaCharacterListProvider's list, 尐 and 帀 in HanjaListProvider's.
        listOf("亐", "丆", "尐", "帀").forEach { assertTrue(it, it !in result) }
    }
}
