/*
 * Answers whether a locale is one of the four Selvy TTS handles and whether TTS is usable, which
 * needs either checkB2C or the unlock flag that isTarget clears for a null or empty model name.
 */
package com.rallelix.diodict.tts.ttsUtils

import com.rallelix.diodict.tts.TTSManager
import java.util.Locale

class CheckTTS {
    companion object {

        private var countryUnlock = false

        /* 선비TTS 사용 언어들 */
        private val supportedLocales = listOf(Locale.KOREAN, Locale.ENGLISH, Locale.CHINESE, Locale.JAPANESE)

        /* 선비 TTS 가능한 언어인지 체크 */
        fun isAvailableSelvyTTS(targetLanguage: Locale): Boolean {
            // Exact Locale equality, so Locale.US does not count as English.
            return supportedLocales.contains(targetLanguage)
        }

        /* 선비에서 지원가능한 단말인지 체크 */
        fun isTarget(modelName: String?): Int {
            if (modelName != null && !modelName.isEmpty()) {
            } else {
                countryUnlock = false
            }

            return if (countryUnlock) 1 else 0
        }

        /* TTS 사용 유무 체크 */
        val isUseTTS: Boolean get() {
            return TTSManager.checkB2C || countryUnlock
        }
    }
}
