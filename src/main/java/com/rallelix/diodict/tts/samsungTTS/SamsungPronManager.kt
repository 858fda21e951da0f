/*
 * Speaks dictionary pronunciations through one shared TextToSpeech instance bound to the
 * com.samsung.SMT engine, and holds transient audio focus while it speaks. All state lives in the
 * companion object. initialize creates the engine, and its asynchronous init result reaches
 * onEngineInit through InitListener, which then either runs setupEngine or completes a deferred
 * terminateTTS. playTTS requests focus, applies the language, converts the word with
 * SamsungPronConverter and speaks it. onUtteranceDone repeats the same text until the count runs
 * out, then posts the focus release and notifies the registered PronFinishCallback.
 */
package com.rallelix.diodict.tts.samsungTTS

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

class SamsungPronManager {

    companion object {
        /**
         * Set when terminateTTS is called while initState is 1; onEngineInit then shuts the engine
         * down instead of setting it up.
         */
        private var terminatePending = false
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null
        /**
         * How many more times lastText is spoken. playTTS sets it from count after the first
         * speak, and each finished utterance decrements it. For example, count 3 goes to 2, speak;
         * 1, speak; 0, finish, so the text is heard three times.
         */
        private var remainingUtterances = 0
        /**
         * Incremented by every requestAudioFocus call and decremented by every ReleaseFocusTask
         * run. Focus is abandoned only when it drops to zero or below, and it is then clamped back
         * to 0, so overlapping plays keep focus until the last one ends.
         */
        private var focusRequestCount: Int =  0
        private var tts: TextToSpeech? = null
        private var engineName: String? = null
        private var speechParams: HashMap<String, String>? = null
        /**
         * Set when the engine reports SUCCESS before the constructor has returned and tts is
         * assigned; initialize checks it afterwards and finishes setup itself.
         */
        private var initPending = false
        /**
         * Once set, convertPron asks for keyword-only conversion even on the SMT engine.
         */
        private var languageFallback = false
        // 0: not initialized, 1: initializing, 2: ready
        private var initState = 0
        private var DEL_CHINESE = 3
        private var DEL_CHINESE_SIMP = 4
        private var DEL_CHINESE_TRAD = 5
        private var DEL_ENGLISH = 2
        private var DEL_ENGLISH_UK = 43
        private var DEL_JAPANESE = 9
        private var DEL_KOREAN = 0
        /**
         * Converted text of the latest successful speak, replayed by onUtteranceDone for repeats.
         */
        private var lastText = ""
        private var pronFinishCallback: PronFinishCallback? = null
        /**
         * A no-argument Handler binds to the looper of the thread that first touches the
         * companion, so delayed focus releases run there.
         */
        private val handler = Handler()
        private val releaseTask = ReleaseFocusTask
        private val utteranceListener: UtteranceProgressListener = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}

            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                // An interrupted utterance only releases focus after 300 ms; the finish callback
                // is not called and no repeat follows.
                handler.postDelayed(releaseTask, 300)
            }

            override fun onDone(utteranceId: String?) {
                onUtteranceDone()
            }

            // Both error overloads release focus and report finish so the caller is not left
            // waiting; any remaining repeats are dropped.
            override fun onError(utteranceId: String?) {
                handler.postDelayed(releaseTask, 300)
                pronFinishCallback?.onPronFinish()
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                handler.postDelayed(releaseTask, 300)
                pronFinishCallback?.onPronFinish()
            }
        }
        private val focusListener = AudioFocusListener


        private object ReleaseFocusTask : Runnable {
            override fun run() {
                --focusRequestCount
                if (focusRequestCount <= 0) {
                    focusRequestCount = 0
                    abandonAudioFocus()
                }
            }
        }

        private object AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
            override fun onAudioFocusChange(focusChange: Int) {
                // Speech is stopped only on a permanent focus loss; transient losses and ducking
                // are ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS && tts != null && tts?.isSpeaking() == true) {
                    tts?.stop()
                }
            }
        }

        private object InitListener : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                onEngineInit(status)
            }
        }


        /**
         * For English on the SMT engine, when the user's defaults are not enforced, one
         * setLanguage call is tried, and an accepted result is returned at once. On missing data
         * or an unsupported language it marks languageFallback and falls through to a second
         * setLanguage call, whose result is returned. Every other case makes a single call.
         */
        private fun applyLanguage(lang: Locale): Int? {
            val isEnglishLanguage = lang.getISO3Language() == Locale.ENGLISH.getISO3Language()
            if (isEnglishLanguage && engineName != null && engineName == "com.samsung.SMT") {
                if (!tts?.areDefaultsEnforced()!!) {
                    val languageResult = tts?.setLanguage(lang)
                    if (languageResult != TextToSpeech.LANG_MISSING_DATA && languageResult != TextToSpeech.LANG_NOT_SUPPORTED) {
                        return languageResult
                    }
                    // The engine rejected the language; convert pronunciations as for other engines
                    languageFallback = true
                }
            }
            return tts?.setLanguage(lang)
        }

        private fun convertPron(word: String, pron: String?, lang: Locale, isKeyword: Boolean): String? {
            if (engineName == null) {
                return null
            }
            // True for any engine other than SMT, or after a fallback. For example, engineName
            // "com.samsung.SMT" with no fallback gives compareTo 0, so the value is false.
            val useOnlyKeyword = "com.samsung.SMT".compareTo(engineName ?: "") != 0 || languageFallback
            return SamsungPronConverter.convertTTS(word, pron, lang, isKeyword, useOnlyKeyword)
        }

        internal fun onEngineInit(status: Int) {
            if (status == TextToSpeech.SUCCESS) {
                // A success with tts still null means the callback fired inside the constructor;
                // initialize completes the setup once tts is assigned.
                if (tts == null) {
                    initPending = true
                    Log.i("SamsungPronManager", "status SUCCESS but mTTS is null!!")
                    initState = 0
                    return
                }
                initState = 2
                if (terminatePending) {
                    terminatePending = false
                    // A terminate requested during initialization is carried out now that
                    // initState is 2, so terminateTTS takes its full shutdown path.
                    terminateTTS()
                } else {
                    setupEngine()
                }
                return
            }
            Log.i("SamsungPronManager", "onInit failed:" + status.toString())
            initState = 0
            if (terminatePending) {
                terminatePending = false
                tts?.shutdown()
            }
        }

        /**
         * Uses the context stored by initialize; terminateTTS clears that context after calling
         * this.
         */
        internal fun abandonAudioFocus(): Int {
            return (appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .abandonAudioFocus(focusListener)
        }

        private fun onUtteranceDone() {
            remainingUtterances = remainingUtterances - 1
            if (remainingUtterances > 0) {
                speakText(lastText)
            } else {
                handler.postDelayed(releaseTask, 300)
                pronFinishCallback?.onPronFinish()
            }
        }

        private fun requestAudioFocus(): Int {
            // The counter rises even when the request is denied, so every path in playTTS that
            // does not start speech runs releaseTask to balance it.
            focusRequestCount = focusRequestCount + 1
            return (appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }

        /**
         * Records the default engine and sets US English. If that result is missing data or not
         * supported, initState goes back to 0 and engineName is cleared, so convertPron returns
         * null and the next playTTS initializes again. A null result, meaning no tts, is treated
         * as success.
         */
        private fun setupEngine() {
            engineName = tts?.getDefaultEngine()
            val status: Int? = applyLanguage(Locale("eng", "USA"))
            if (status == null || status != TextToSpeech.LANG_MISSING_DATA && (status == null || status != TextToSpeech.LANG_NOT_SUPPORTED)) {
                tts?.setOnUtteranceProgressListener(utteranceListener)
            } else {
                initState = 0
                engineName = null
            }
        }

        /**
         * Any speech in progress is stopped first, and QUEUE_FLUSH drops queued items. The
         * utterance id "Dict" comes from speechParams. The result is true only when speak returns
         * SUCCESS.
         */
        private fun speakText(word: String): Boolean {
            var spoken = false
            val logMessage: String
            if (tts == null) {
                logMessage = "mTTS is not initailized!"
            } else {
                try {
                    if (tts?.isSpeaking() == true) {
                        tts?.stop()
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    val message = "IllegalArgumentException in speak [in SaumsungTTSManager]"
                    Log.i("SamsungPronManager", message)
                    return false
                }
                spoken = tts?.speak(word, TextToSpeech.QUEUE_FLUSH, speechParams) == TextToSpeech.SUCCESS

                logMessage = "TTS speak : $word, $spoken, " + word.length.toString()
            }
            Log.i("SamsungPronManager", logMessage)
            return spoken
        }

        /**
         * While initializing or ready, the call returns true without creating a new engine when
         * engineName is null or the current default engine contains engineName; otherwise a new
         * TextToSpeech replaces the old one.
         */
        fun initialize(context: Context?): Boolean {
            appContext = context
            if (initState != 0) {
                if (engineName == null) {
                    Log.i("SamsungPronManager", "[DioDict SamsungTTS]initTTS : already available")
                    return true
                }
                val defaultEngine = tts?.getDefaultEngine()
                if (defaultEngine != null && defaultEngine.contains(engineName ?: "")) {
                    Log.i("SamsungPronManager", "[DioDict SamsungTTS]initTTS : already available")
                    return true
                }
            }
            initState = 1
            initPending = false
            // The engine is requested by package name, and readiness is reported later through
            // InitListener, which forwards the status.
            tts = TextToSpeech(context, InitListener, "com.samsung.SMT")
            if (tts == null) {
                Log.i("SamsungPronManager", "TextToSpeech failed")
                initState = 0
                return false
            }
            // Built once and reused by every speak call.
            if (speechParams == null) {
                speechParams = HashMap()
                speechParams?.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Dict")
            }
            if (initPending) {
                initState = 2
                setupEngine()
            }
            return true
        }

        interface PronFinishCallback{
            fun onPronFinish()
        }

        /**
         * Returns true when speech started, or when the engine is still initializing and
         * conversion produced text. It returns false when focus is denied, setting the language
         * throws, or conversion yields nothing. Focus is released at once unless speech actually
         * started.
         */
        fun playTTS(word: String, pron: String?, lang: Locale, isKeyword: Boolean, count: Int): Boolean {
            val status = requestAudioFocus()
            var result = false
            var spoken = false
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != status) {
                // Runs synchronously to undo the counter increment from requestAudioFocus.
                releaseTask.run()
                return false
            }
            // If nothing is initialized yet, initialization runs with the context stored by an
            // earlier call.
            val initialized = if (initState == 0) initialize(appContext) else true
            try {
                applyLanguage(lang)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                Log.i("SamsungPronManager", "IllegalArgumentException in stopTTS [in SamsungTTSManager]")
                releaseTask.run()
                return false
            }

            val convertedText = convertPron(word, pron, lang, isKeyword)
            if (convertedText != null && convertedText.length != 0) {
                // While the engine is still initializing, nothing is spoken and the word is
                // dropped; the result only reflects initialization.
                if (initState == 2) {
                    result = speakText(convertedText)
                    spoken = result
                    // Set after speakText returns, because the completion that reads it arrives
                    // asynchronously through utteranceListener.
                    remainingUtterances = count
                    lastText = convertedText
                } else {
                    result = initialized
                }
            } else {
                Log.i("SamsungPronManager", "convertTTSPron() : convertedWord is not vaild.")
            }

            if (!result) {
                Log.i("SamsungPronManager", "speak " + convertedText + " fail.")
            }
            if (!spoken) {
                releaseTask.run()
            }
            return result
        }

        fun setPronFinishCallback(pronFinishCallback: PronFinishCallback) {
            Companion.pronFinishCallback = pronFinishCallback
        }

        /**
         * Only stops speech; any focus release comes from the utterance listener's callbacks.
         */
        fun stopTTS() {
            try {
                tts?.stop()
            } catch (e: Exception) {
                Log.e("SamsungPronManager", "TTS Stop Error")
                e.printStackTrace()
            }
        }

        /**
         * With initState 0 there is nothing to release. With initState 1 the shutdown waits for
         * onEngineInit. Otherwise the engine is stopped and shut down at once.
         */
        fun terminateTTS(){
            when(initState){
                0->return
                1->{
                    // Still initializing; shut down once the engine reports back
                    terminatePending = true
                    return
                }
            }
            try {
                if(tts?.isSpeaking() == true){
                    tts?.stop()
                }
                tts?.shutdown()
            } catch (e: IllegalArgumentException){
                e.printStackTrace()
                Log.i("SamsungPronManager", "IllegalArgumentException in shutdownTTS [in SaumsungTTSManager]")
            }
            // Abandons focus, drops pending delayed releases and resets the counter, so the next
            // session starts balanced. Clearing engineName, the context and tts leaves the next
            // playTTS to initialize again.
            abandonAudioFocus()
            handler.removeCallbacks(releaseTask)
            focusRequestCount = 0
            initState = 0
            engineName = null
            appContext = null
            tts = null
        }
    }
}
