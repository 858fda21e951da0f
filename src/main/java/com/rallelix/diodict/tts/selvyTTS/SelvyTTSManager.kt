/*
 * Wraps one shared PttsE engine in static functions. initTTS creates and initializes it, and
 * playTTS maps a Locale to a language and speaker code, loads that language's voice folder through
 * loadEngine, replaces bracketed text with spaces through convertKeyword and speaks the result.
 * loadEngine records the loaded language and quality, so a repeat call with the same pair skips
 * reloading, and it unloads the previous language before switching. stopTTS halts playback in
 * progress and terminateTTS uninitializes the engine. initTTS must run first, since while the
 * engine is null every engine call is either skipped or ends as a logged failure.
 */
package com.rallelix.diodict.tts.selvyTTS

import android.util.Log
import com.rallelix.selvytts.OnPttsStatusListener
import com.rallelix.selvytts.PttsE
import java.io.File
import java.util.Locale

class SelvyTTSManager {
    companion object{
        const val SELVY_TTS_VERSION = "1.0"

        private var ttsPath = ""
        private var engine : PttsE? = null
        /**
         * Language and quality currently loaded into the engine, with -1 meaning none; failed
         * loads reset loadedLanguage to -1.
         */
        private var loadedLanguage = -1;
        private var loadedQuality = -1;

        private val languageInfos : ArrayList<SelvyTTSLanguageInfo> ?= null

        init{
            languageInfos?.add(SelvyTTSLanguageInfo(0, 0))
            languageInfos?.add(SelvyTTSLanguageInfo(1, 4))
            languageInfos?.add(SelvyTTSLanguageInfo(2, 0))
            languageInfos?.add(SelvyTTSLanguageInfo(3, 2))
        }

        /**
         * brackets keyword convert.
         */
        private val bracketPairs = arrayOf(
            intArrayOf('('.code, ')'.code), // 소괄호 ( )
            intArrayOf('['.code, ']'.code), // 대괄호 [ ]
            intArrayOf('{'.code, '}'.code), // 중괄호 { }
            intArrayOf('<'.code, '>'.code), // 홑화살 < >
            intArrayOf('\u226A'.code, '\u226B'.code), // 이중 홑화살 ≪ ≫
            intArrayOf('\u300C'.code, '\u300D'.code), // 작은 따옴표 「 」
            intArrayOf('\u300E'.code, '\u300F'.code), // 작은 겹따옴표 『 』
            intArrayOf('\u3010'.code, '\u3011'.code), // 굵은 대괄호 【 】
            intArrayOf('\u3014'.code, '\u3015'.code), // 굵은 중괄호 〔 〕
            intArrayOf('\uFF1C'.code, '\uFF1E'.code), // 굵은 홑화살 ＜ ＞
            intArrayOf('\uFF3B'.code, '\uFF3D'.code), // 전각 대괄호 ［ ］
            intArrayOf('\uFF5B'.code, '\uFF5D'.code), // 전각 중괄호 ｛ ｝
            intArrayOf('\u300A'.code, '\u300B'.code), // 겹화살 《 》
        )

        /**
         * Works through each bracket pair in turn, always taking the first opening and first
         * closing bracket of that kind, and stops once either is missing, so an unmatched opening
         * bracket stays. Each pass removes at least one bracket, so the loop ends. Nested pairs
         * are not matched: "a(b(c)d)e" cuts from the first "(" to the first ")" and gives "a d)e",
         * leaving the outer ")".
         */
        private fun convertKeyword(keyword : String?) : String{
            if(keyword == null || keyword.isEmpty())
                return "";

            val strSb = StringBuilder(keyword)

            for (pair in bracketPairs) {
                val startStr = pair[0].toChar().toString()
                val endStr = pair[1].toChar().toString()

                while (true) {
                    // 여는 괄호와 닫는 괄호의 위치를 검색
                    val startBracketIndex = strSb.indexOf(startStr)
                    val endBracketIndex = strSb.indexOf(endStr)

                    // 두 괄호가 모두 존재하는 경우에만 처리
                    if (startBracketIndex >= 0 && endBracketIndex >= 0) {
                        // A closing bracket before any opening one, as in "x)y(z)", becomes a
                        // space, giving "x y(z)"; the next pass then gives "x y ".
                        if (startBracketIndex > endBracketIndex) {
                            // 닫는 괄호가 먼저 나오는 경우 해당 괄호를 띄어쓰기로 대체
                            strSb.deleteCharAt(endBracketIndex)
                            strSb.insert(endBracketIndex, " ")
                        } else {
                            // 괄호 내부를 띄어쓰기로 대체
                            strSb.delete(startBracketIndex, endBracketIndex + endStr.length)
                            strSb.insert(startBracketIndex, " ")
                        }
                    } else {
                        break
                    }
                }
            }

            return strSb.toString()
        }

        /**
         * Define Language Match Table
         * if (languageLocale == Locale.KOREAN)        the number is 0
         * else if (languageLocale == Locale.ENGLISH)  the number is 1
         * else if (languageLocale == Locale.CHINESE)  the number is 2
         * else if (languageLocale == Locale.JAPANESE) the number is 3
         * else                                        the number is -1
         */
        private fun getLanguageInfo(languageLocale: Locale) : SelvyTTSLanguageInfo {
            // Locales are compared with equals, so one carrying a country, such as Locale.US,
            // matches none of the four and keeps -1 for both codes.
            val info = SelvyTTSLanguageInfo(-1, -1)

            when (languageLocale) {
                Locale.KOREAN -> {
                    info.mLanguage = 0;
                    info.mSpeaker = 0;
                }
                Locale.ENGLISH -> {
                    info.mLanguage = 1;
                    info.mSpeaker = 4;
                }
                Locale.CHINESE -> {
                    info.mLanguage = 2;
                    info.mSpeaker = 0;
                }
                Locale.JAPANESE -> {
                    info.mLanguage = 3;
                    info.mSpeaker = 2;
                }
            }

            return info;
        }

        /*
        * TTS Quality
        * 0 LowQuality
        * 1 HighQuality
        */
        private fun loadEngine(ttsQuality : Int, languageCode : Int): Boolean {

            // The same language and quality already loaded means nothing to do.
            if (loadedLanguage == languageCode && loadedQuality == ttsQuality) {
                return true
            } else {
                // The old language is unloaded before a different one is loaded into the same
                // engine.
                if (loadedLanguage != -1 && engine != null) {
                    engine?.PTTS_UnLoadEngine(loadedLanguage)
                }
            }

            // Recorded before the checks; each failure path below sets loadedLanguage back to -1
            // so the next call tries again.
            loadedLanguage = languageCode
            loadedQuality = ttsQuality

            var node = ttsPath

            // Each language has its own folder under ttsPath; for example a path of "/data/tts"
            // with code 1 gives "/data/tts/en_us/".
            when(languageCode) {
                0 -> node += "/ko_kr/";
                1 -> node += "/en_us/";
                2 -> node += "/zh_cn/";
                3 -> node += "/ja_jp/";
                else -> {
                    Log.e("SelvyTTSManager", "This language is not Support TTS")
                    return false
                }
            }

            val dir = File(node)
            // Quality 0 and 1 both only require the folder to exist; any other quality value skips
            // the check.
            if (ttsQuality == 0) {
                if(!dir.isDirectory) {
                    Log.e("SelvyTTSManager", "Low quality TTS file is not exist")
                    loadedLanguage = -1
                    return false
                }
            } else if (ttsQuality == 1) {
                if(!dir.isDirectory) {
                    Log.e("SelvyTTSManager", "High quality TTS file is not exist")
                    loadedLanguage = -1
                    return false
                }
            }

            // A null engine yields a null result, which counts as failure; only 0 means success.
            val nRet = engine?.PTTS_LoadEngine(languageCode, node, 0)
            if (nRet == null || nRet != 0) {
                Log.e("SelvyTTSManager", "PTTS_LoadEngine is fail ($nRet)")
                loadedLanguage = -1
                return false
            }

            return true
        }

        /**
         * init loaded Selvy TTS.
         */
        fun initTTS(listener: OnPttsStatusListener, path: String) {
            engine = PttsE()
            ttsPath = path
            // The new engine has no language loaded yet.
            loadedLanguage = -1

            // The key call signals success with 1, unlike Initialize, which uses 0; both failures
            // are only logged and setup continues.
            val nRet = engine?.PTTS_SetOemKey("YOUR_OEM_KEY")
            if (nRet != 1) {
                Log.e("SelvyTTSManager", "PTTS_SetOemKey is fail")
            }

            if (engine?.PTTS_Initialize() != 0) {
                Log.e("SelvyTTSManager", "PTTS_Initialize is fail")
            }

            engine?.setOnPttsStatusListener(listener)
        }

        /**
         * play loaded Selvy TTS.
         */
        fun playTTS(text : String, ttsQuality : Int, sourceLanguage : Locale) {
            // Any speech already playing is stopped before the new text.
            stopTTS()

            val info = getLanguageInfo(sourceLanguage)

            if(!loadEngine(ttsQuality, info.mLanguage)) {
                return
            }

            // Text is cleaned only after the engine has loaded; if nothing is left, nothing is
            // spoken.
            val keyword = convertKeyword(text)
            if(keyword.isEmpty()) {
                Log.e("SelvyTTSManager", "PlayTTS convertKeyword not valid")
                return
            }

            val nRet = engine?.PTTS_PlayTTS(keyword, "", info.mLanguage, info.mSpeaker)
            if (nRet == null || nRet != 0) {
                Log.e("SelvyTTSManager", "PlayTTS is fail")
            }
        }

        /**
         * stop loaded Selvy TTS.
         */
        fun stopTTS() {
            // Stops only when the engine reports status 1; with no engine, nothing happens.
            val status = engine?.PTTS_GetPlaybackStatus()
            if (status != null && status == 1) {
                val nRet = engine?.PTTS_StopTTS()
                if (nRet == null || nRet != 0) {
                    Log.e("SelvyTTSManager", "StopTTS is fail")
                }
            }
        }

        /**
         * terminate initialized Selvy TTS.
         */
        fun terminateTTS() {
            try {
                // Exceptions are printed and swallowed; the engine reference and the loaded
                // language record are left unchanged.
                engine?.PTTS_UnInitialize()
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }
    }
}
