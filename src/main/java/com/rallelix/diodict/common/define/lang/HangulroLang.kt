/*
 * Converts a DictLanguage into one of three target-language codes (0 to 2) or NOT_SUPPORT (-1).
 */
package com.rallelix.diodict.common.define.lang

import com.rallelix.diodict.common.define.powersearch.DictLanguage

// HangulroLang  한글로마자 언어 구분.
enum class HangulroLang(val value: Int) {
    // Not supported.
    NOT_SUPPORT(-1),
    ENGLISH(0),
    CHINESE(1),
    JAPANESE(2);

    companion object {
        /**
         * DEL_KOREAN itself has no branch and yields NOT_SUPPORT, and the three listed Chinese
         * variants all collapse to CHINESE (1).
         */
        fun convert(language: DictLanguage): HangulroLang {
            return when (language) {
                DictLanguage.DEL_ENGLISH -> ENGLISH
                DictLanguage.DEL_CHINESE -> CHINESE
                DictLanguage.DEL_JAPANESE -> JAPANESE
                DictLanguage.DEL_CHINESE_SIMP -> CHINESE
                DictLanguage.DEL_CHINESE_TRAD -> CHINESE
                else -> NOT_SUPPORT
            }
        }
    }
}
