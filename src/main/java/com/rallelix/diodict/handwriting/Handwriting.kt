/*
 * Feeds touch strokes from a GestureOverlayView into a DHWR handwriting engine and delivers the
 * recognised candidates to exportResult. createEngine must run first, because it creates the
 * setting and ink that the language, candidate-size and stroke calls use. After it, callers use
 * setLanguage and attacheGestureListener, and finally destroy. Each stroke's points are added to
 * ink. When a stroke ends, recognition is scheduled after waitingTime, and a new stroke cancels
 * it, so recognition runs only once writing pauses. For Chinese and Japanese, candidates found in
 * either hanja filter are dropped before delivery.
 */
package com.rallelix.diodict.handwriting

import android.gesture.GestureOverlayView
import android.os.Handler
import android.view.MotionEvent
import com.cylazo.dhwr.DHWR
import com.rallelix.diodict.handwriting.data.LanguageSetting
import com.rallelix.diodict.handwriting.define.ErrorCode
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_ADD_LANG
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_CLEAR_LANG
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_ENGINE_CREATE_FAIL
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_LIB_PATH
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_NONE
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_NOT_SUPPORTED_LANG
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_RES_PATH
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_SET_ATTR
import com.rallelix.diodict.handwriting.define.ErrorCode.ERR_SET_RECOG

// DHWR calls return 0 on success
class Handwriting constructor(
        private val keyPath: String?,
        private val libraryPath: String?,
        private val resourcePath: String?,
        private val exportResult: ((ArrayList<String>) -> Unit)?,
        private val hideKeyboard: (() -> Unit)?
) : GestureOverlayView.OnGestureListener {
    private var gestureView: GestureOverlayView? = null
    private var setting: DHWR.Setting? = null
    private var ink: DHWR.Ink? = null

    /**
     * Uses the looper of the thread that constructs this object, so recognizeTask and exportResult
     * run on that thread.
     */
    private val handler = Handler()
    /**
     * Stays -1 until applyLanguage succeeds. removeHanjaNotInFont filters only when this is 102 or
     * 105.
     */
    private var currentLanguage = -1

    // 101: Korean, 102: Chinese, 105: Japanese
    private val languageSettings = hashMapOf(
            101 to LanguageSetting(1, 101, DHWR.DTYPE_KOREAN),
            102 to LanguageSetting(0, 102, DHWR.DTYPE_SIMP or DHWR.DTYPE_TRAD),
            105 to LanguageSetting(0, 105, DHWR.DTYPE_HIRAGANA or DHWR.DTYPE_KATAKANA or DHWR.DTYPE_KANJI)
    )

    /**
     * The value reaches the engine only when a setting exists, and null sends MAX_CANDIDATE. A
     * value assigned before createEngine is stored in the field, but createEngine does not resend
     * it.
     */
    var candidateSize: Int? = null
        set(value) {
            setting?.let {
                DHWR.SetCandidateSize(it.GetHandle(), value ?: MAX_CANDIDATE)
            }

            field = value
        }

    /**
     * Delay in milliseconds between the end of a stroke and recognition.
     */
    var waitingTime: Long = 1000

    private var hanjaFilter: RecognitionHanjaFilter? = RecognitionHanjaFilter()
    private var hanjaFilter2: RecognitionHanjaFilter2? = RecognitionHanjaFilter2()

    /**
     * Removes candidates found in either filter, changing the given list in place. If every
     * candidate would be removed, the list is left unchanged. For example, ["A","B"] with "A"
     * filtered becomes ["B"], but if both are filtered it stays ["A","B"].
     */
    private fun removeHanjaNotInFont(candidateList: ArrayList<String>): ArrayList<String> {
        if (currentLanguage == 105 || currentLanguage == 102) {
            val filteredCandidateList = ArrayList<String>()

            for (character in candidateList) {
                val contains = hanjaFilter!!.contains(character) || hanjaFilter2!!.contains(character)
                if (!contains)
                    filteredCandidateList.add(character)
            }
            if (filteredCandidateList.size > 0) {
                candidateList.clear()
                candidateList.addAll(filteredCandidateList)
            }
        }
        return candidateList
    }

    /**
     * Flattens the result's strings, blocks and candidates in order into one list. An empty list
     * is still exported when ink is null or Recognize fails.
     */
    private val recognizeTask = Runnable {
        val candidates = ArrayList<String>()
        ink?.run {
            val result = DHWR.Result()
            if (DHWR.Recognize(this, result) == 0) {

                for (resultString in result) {
                    for (resultBlock in resultString) {
                        for (candidate in resultBlock.candidates) {
                            candidates.add(candidate)
                        }
                    }
                }
            }
        }

        exportResult?.invoke(removeHanjaNotInFont(candidates))
    }

    /**
     * Stops at the first engine call that fails and returns its error code. currentLanguage
     * changes only after all four calls succeed. setting must already exist.
     */
    private fun applyLanguage(mode: Int, lang: Int, option: Int): ErrorCode {
        if (DHWR.SetRecognitionMode(setting!!.GetHandle(), mode) != 0)
            return ERR_SET_RECOG

        if (DHWR.ClearLanguage(setting!!.GetHandle()) != 0)
            return ERR_CLEAR_LANG

        if (DHWR.AddLanguage(setting!!.GetHandle(), lang, option) != 0)
            return ERR_ADD_LANG

        if (DHWR.SetAttribute(setting!!.GetHandle()) != 0)
            return ERR_SET_ATTR

        currentLanguage = lang

        return ERR_NONE
    }

    fun attacheGestureListener(view: GestureOverlayView?) {
        gestureView = view
        // GESTURE_STROKE_TYPE_MULTIPLE keeps successive strokes together on the overlay instead of
        // starting a new gesture per stroke.
        gestureView?.addOnGestureListener(this)
        // keep strokes on screen for about a year
        gestureView?.setFadeOffset(31540000000L)
        gestureView?.gestureStrokeType = GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE
    }

    fun clear() {
        // Empties the engine's stroke data and erases the strokes drawn on the overlay.
        ink?.Clear()

        gestureView?.let {
            it.cancelClearAnimation()
            it.clear(true)
        }
    }

    /**
     * Each step runs only if the previous one succeeded. setting and ink are created only when all
     * three succeed, so after a failure the gesture callbacks add nothing.
     */
    fun createEngine(): ErrorCode {
        if (DHWR.Create(this.keyPath) != 0)
            return ERR_ENGINE_CREATE_FAIL

        if (DHWR.SetExternalLibraryPath(this.libraryPath?.toCharArray()) != 0)
            return ERR_LIB_PATH

        if (DHWR.SetExternalResourcePath(this.resourcePath?.toCharArray()) != 0)
            return ERR_RES_PATH

        setting = DHWR.Setting()
        ink = DHWR.Ink()

        return ERR_NONE
    }

    fun destroy() : Boolean {
        clear()

        gestureView = null
        ink = null
        setting = null

        // Returns true only when DHWR.Close returns 0.
        return DHWR.Close() == 0
    }

    override fun onGesture(overlay: GestureOverlayView?, event: MotionEvent?) {
        ink?.GetHandle()?.let {
            // Coordinates are truncated to ints, so x = 12.7 becomes 12.
            DHWR.AddPoint(it, event!!.x.toInt(), event!!.y.toInt())
        }
    }

    override fun onGestureCancelled(overlay: GestureOverlayView?, event: MotionEvent?) {

    }

    override fun onGestureEnded(overlay: GestureOverlayView?, event: MotionEvent?) {
        ink?.let { ink ->
            DHWR.EndStroke(ink.GetHandle())
            // With waitingTime 1000, a second stroke starting 600 ms later cancels this post.
            // Recognition then happens 1000 ms after that stroke ends.
            handler.postDelayed(recognizeTask, waitingTime)
        }
    }

    override fun onGestureStarted(overlay: GestureOverlayView?, event: MotionEvent?) {
        hideKeyboard?.invoke()

        // Cancels any pending recognition so that a multi-stroke character is recognised as a
        // whole.
        handler.removeCallbacks(recognizeTask)

        ink?.GetHandle()?.let {
            DHWR.AddPoint(it, event!!.x.toInt(), event!!.y.toInt())
        }
    }

    fun setLanguage(language: Int): ErrorCode? {
        // For an unsupported code, returns without touching the engine or the current strokes.
        if (!languageSettings.containsKey(language))
            return ERR_NOT_SUPPORTED_LANG

        return languageSettings.get(language)?.let { languageSetting ->
            clear()
            applyLanguage(languageSetting.mode, languageSetting.language, languageSetting.option)
        }
    }

    companion object {
        const val VERSION = "1.0.1"
        const val VERSION_CODES = 1
        const val MAX_CANDIDATE = 20
    }
}
