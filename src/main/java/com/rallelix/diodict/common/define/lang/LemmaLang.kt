/*
 * Assigns lemma-language codes. Korean, Japanese and Chinese take 0 to 2, seventeen other
 * languages take 3 to 19 in alphabetical order, and NOT_SUPPORT takes 99999. convert folds each
 * DictLanguage onto one of these values through a when with an else fallback.
 */
package com.rallelix.diodict.common.define.lang

import com.rallelix.diodict.common.define.powersearch.DictLanguage

// LemmaLang  원형 복원 언어 구분.
enum class LemmaLang(val value: Int) {
    // Korean character.
    KOREAN(0),
    // Japanese Character.
    JAPANESE(1),
    // Chinese character.
    CHINESE(2),
    // Danish character.
    DANISH(3),
    // Dutch character.
    DUTCH(4),
    // English character.
    ENGLISH(5),
    // Finnish character.
    FINNISH(6),
    // French character.
    FRENCH(7),
    // German character.
    GERMAN(8),
    // Greek character.
    GREEK(9),
    // Indonesian character.
    INDONESIAN(10),
    // Italian character.
    ITALIAN(11),
    // Norwegian character.
    NORWEGIAN(12),
    // Polish character.
    POLISH(13),
    // Portuguese character.
    PORTUGUESE(14),
    // Russian character.
    RUSSIAN(15),
    // Spanish character.
    SPANISH(16),
    // Swedish character.
    SWEDISH(17),
    // Turkish character.
    TURKISH(18),
    // Ukrainian character.
    UKRAINIAN(19),
    // Not supported.
    NOT_SUPPORT(99999);

    companion object {
        /**
         * Several DictLanguage variants share one result: DEL_KOREAN_OLD gives KOREAN,
         * DEL_JAPANESE_KANJI gives JAPANESE, and all five Chinese forms, including SIMPTRAD and
         * ZHUYIN, give CHINESE (2). DEL_ESPANOL is the source for SPANISH (16). A language absent
         * from these branches returns NOT_SUPPORT, whose 99999 sits far outside the 0 to 19 range.
         */
        fun convert(language: DictLanguage): LemmaLang {
            return when (language) {
                // Each of the twenty constants other than NOT_SUPPORT has at least one branch
                // below, so every real lemma language can come out of convert.
                DictLanguage.DEL_ENGLISH -> ENGLISH
                DictLanguage.DEL_KOREAN -> KOREAN
                DictLanguage.DEL_KOREAN_OLD -> KOREAN
                DictLanguage.DEL_JAPANESE -> JAPANESE
                DictLanguage.DEL_JAPANESE_KANJI -> JAPANESE
                DictLanguage.DEL_CHINESE -> CHINESE
                DictLanguage.DEL_CHINESE_SIMP -> CHINESE
                DictLanguage.DEL_CHINESE_SIMPTRAD -> CHINESE
                DictLanguage.DEL_CHINESE_TRAD -> CHINESE
                DictLanguage.DEL_CHINESE_ZHUYIN -> CHINESE
                DictLanguage.DEL_FRENCH -> FRENCH
                DictLanguage.DEL_GERMAN -> GERMAN
                DictLanguage.DEL_ESPANOL -> SPANISH
                DictLanguage.DEL_ITALIAN -> ITALIAN
                DictLanguage.DEL_RUSSIAN -> RUSSIAN
                DictLanguage.DEL_SWEDISH -> SWEDISH
                DictLanguage.DEL_NORWEGIAN -> NORWEGIAN
                DictLanguage.DEL_DUTCH -> DUTCH
                DictLanguage.DEL_POLISH -> POLISH
                DictLanguage.DEL_DANISH -> DANISH
                DictLanguage.DEL_PORTUGUESE -> PORTUGUESE
                DictLanguage.DEL_TURKISH -> TURKISH
                DictLanguage.DEL_FINNISH -> FINNISH
                DictLanguage.DEL_INDONESIAN -> INDONESIAN
                DictLanguage.DEL_GREEK -> GREEK
                DictLanguage.DEL_UKRAINIAN -> UKRAINIAN
                else -> NOT_SUPPORT
            }
        }
    }
}
