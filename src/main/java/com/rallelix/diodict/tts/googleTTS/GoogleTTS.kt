/*
 * Wraps one shared Android TextToSpeech engine. initGoogleTTS creates it and attaches the progress
 * listener only after initialization reports success. The other methods act on the engine only
 * when it exists. speakGoogleTTS checks availability, sets the language, then speaks, returning
 * the status of the last step reached.
 */
package com.rallelix.diodict.tts.googleTTS

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

class GoogleTTS {
    companion object {
        private var engine: TextToSpeech? = null

        fun initGoogleTTS(
            context: Context,
            utteranceProgressListener: UtteranceProgressListener
        ) {
            // The engine is assigned at once, but the init callback runs later, so speaking before
            // success carries no progress listener.
            engine = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    engine?.setOnUtteranceProgressListener(utteranceProgressListener)
                    Log.d("GoogleTTS.class", "GoogleTTS load success")
                } else if (status == TextToSpeech.ERROR ||
                    status == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    Log.e("GoogleTTS.class", "This Language is not supported")
                } else {
                    Log.e("GoogleTTS.class", "GoogleTTS load Fail")
                }
            }
        }

        fun isLanguageAvailable(language: Locale): Boolean {
            return engine != null && engine!!.isLanguageAvailable(language) >= 0
        }

        fun shutdownGoogleTTS() {
            if (engine != null) engine!!.shutdown()
        }

        /**
         * Returns -1 when no engine exists. A negative availability code is returned as is, and
         * otherwise it returns the result of setting the language or speaking, where 0 means the
         * utterance was queued.
         */
        fun speakGoogleTTS(text: String, lang: Locale): Int? {
            var result = 0
            if (engine != null) {
                result = engine!!.isLanguageAvailable(lang)
                if (result >= 0) {
                    result = setTTSLang(lang)
                    // Only LANG_NOT_SUPPORTED (-2) skips speaking; a missing-data result still
                    // goes on to speak.
                    if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        // QUEUE_FLUSH drops pending utterances, and the fixed utterance id makes
                        // every utterance look alike to the listener.
                        result = engine!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "GoogleTTS.class")
                    }
                } else {
                    Log.e("GoogleTTS.class", "not available language")
                }
            } else {
                result = -1
            }
            return result
        }

        private fun setTTSLang(lang: Locale): Int {
            return engine!!.setLanguage(lang)
        }

        fun stopTTS() {
            if (engine != null) engine!!.stop()
        }
    }
}
