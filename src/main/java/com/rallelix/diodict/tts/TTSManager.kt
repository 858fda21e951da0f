/*
 * Routes word pronunciation to engines chosen by initTTS. In B2C mode playback goes to the Selvy
 * engine when CheckTTS reports support for the language, and otherwise to GoogleTTS. In B2B mode
 * it goes to SamsungPronManager. All state lives in the companion, so one status callback, current
 * language and network state are shared by every caller. Each engine's completion listener
 * forwards to the registered callback's onFinish. initTTS must run before play, while stop and
 * terminate choose engines by CheckTTS.isUseTTS rather than by the B2C flag.
 */
package com.rallelix.diodict.tts

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import com.rallelix.diodict.tts.googleTTS.GoogleTTS
import com.rallelix.diodict.tts.samsungTTS.SamsungPronManager
import com.rallelix.diodict.tts.selvyTTS.SelvyTTSManager
import com.rallelix.diodict.tts.ttsUtils.CheckTTS
import com.rallelix.selvytts.OnPttsStatusListener
import java.util.Locale
import kotlin.math.abs

@Suppress("DEPRECATION", "unused")
class TTSManager {

    /**
     * Codes are grouped in hundreds per engine, and Google failures are reported as 200 plus the
     * absolute return value.
     */
    enum class TTSStatus(val value: Int) {
        SELVY_TTS_STATUS(100),
        GOOGLE_TTS_STATUS(200),
        GOOGLE_TTS_NOT_SUPPORT_LANGUAGE(201),
        GOOGLE_TTS_LANG_MISSING_DATA(202),
        SAMSUNG_TTS_STATUS(300)
    }

    interface TTSStatusCallback {
        fun onFinish()
        fun onError()
        fun googleTTSStatus(ret: Int, lang: Locale)
    }

    companion object {
        private var callback: TTSStatusCallback? = null
        /**
         * Records which B2C engine the last play chose, so stop halts that one; it stays true
         * before any play.
         */
        private var isSelvyPossible: Boolean = true
        private var useB2C: Boolean = false
        /**
         * Stays -1 until the first play; the Google error listener reports only when this is 0.
         */
        private var networkState = -1
        private var nowLang: Locale? = null

        /**
         * Google utterance events: completion goes to onFinish, but an error reaches the callback
         * only for the vi-VN or es-ES locale with networkState 0, and every other error is silent.
         */
        private val utteranceProgressListener = object : UtteranceProgressListener() {
            var vieLocale = Locale("vi", "VN")
            val esLocale = Locale("es", "ES")

            override fun onStart(utteranceID: String?) {}
            override fun onDone(utteranceID: String?) {
                this@Companion.callback?.onFinish()
            }

            override fun onError(utteranceID: String?) {
                if (nowLang != null) {
                    val lang = nowLang!!
                    if ((lang == vieLocale ||
                                lang == esLocale) &&
                        networkState == 0
                    ) {
                        callback?.onError()
                    }
                }
            }

            // The coded error overload defers to the single-argument version, so both follow the
            // same locale and network rule.
            override fun onError(utteranceID: String?, errorCode: Int) {
                onError(utteranceID)
            }
        }

        /**
         * Selvy events: synthesized audio frames are ignored and only completion is forwarded.
         */
        private val pttsStatusListener = object : OnPttsStatusListener {
            override fun onSynthesize(
                index: Int,
                data8bitsFrame: ShortArray?,
                info: Short,
                `var`: Int,
                `when`: Int
            ) {
            }

            override fun onFinish() {
                callback?.onFinish()
            }
        }

        private val pronFinishCallback = object : SamsungPronManager.Companion.PronFinishCallback {
            override fun onPronFinish() {
                callback?.onFinish()
            }
        }

        var checkB2C: Boolean
            get() = useB2C
            set(useB2C) {
                TTSManager.useB2C = useB2C
            }

        /**
         * In B2C mode this sets up Selvy with the database path plus Google. Otherwise it sets up
         * the Samsung pronunciation manager with its finish callback.
         */
        fun initTTS(context: Context, dbPath: String, isB2C: Boolean) {
            checkB2C = isB2C
            // B2C version
            if (checkB2C) {
                SelvyTTSManager.initTTS(pttsStatusListener, dbPath)
                GoogleTTS.initGoogleTTS(context, utteranceProgressListener)
            } else {    // B2B version
                SamsungPronManager.initialize(context)
                SamsungPronManager.setPronFinishCallback(pronFinishCallback)
            }
        }

        /**
         * B2B mode reports every language as available. B2C accepts a language that either Selvy
         * or Google supports.
         */
        fun isLanguageAvailable(language: Locale): Boolean {
            return if (checkB2C) {
                return if (CheckTTS.isAvailableSelvyTTS(language)) true else GoogleTTS.isLanguageAvailable(
                    language
                )
            } else {
                true
            }
        }

        fun play(keyword: String, pron: String, lang: Locale, ttsQuality: Int, networkState: Int) {
            // Both values are kept so the Google error listener can judge the failure later.
            nowLang = lang
            this.networkState = networkState
            // B2C version
            if (checkB2C) {
                isSelvyPossible = CheckTTS.isAvailableSelvyTTS(lang)
                if (isSelvyPossible) {
                    SelvyTTSManager.playTTS(keyword, ttsQuality, lang)
                } else {
                    // A return of -1 becomes status 201 and -2 becomes 202, while non-negative
                    // results report nothing.
                    val ret = GoogleTTS.speakGoogleTTS(keyword, lang)!!
                    if (ret < 0) this.callback?.googleTTSStatus(
                        TTSStatus.GOOGLE_TTS_STATUS.value + abs(ret), lang
                    )
                }
            } else { // B2B version
                // B2B playback also passes the pronunciation string, with fixed arguments true and
                // 1.
                SamsungPronManager.playTTS(keyword, pron, lang, true, 1)
            }
        }

        fun removeTTSStatusCallback() {
            if (this.callback != null) this.callback = null
        }

        fun setTTSStatusCallback(callback: TTSStatusCallback) {
            this.callback = callback
        }

        fun stop() {
            if (CheckTTS.isUseTTS) {
                if (isSelvyPossible) SelvyTTSManager.stopTTS()
                else GoogleTTS.stopTTS()
            } else {
                SamsungPronManager.stopTTS()
            }
        }

        /**
         * The isUseTTS branch shuts down both Selvy and Google together.
         */
        fun terminate() {
            if (CheckTTS.isUseTTS) {
                SelvyTTSManager.terminateTTS()
                GoogleTTS.shutdownGoogleTTS()
            } else {
                SamsungPronManager.terminateTTS()
            }
        }
    }
}
