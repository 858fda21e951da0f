/*
 * Pairs four supported languages with integer codes and NOT_SUPPORT with -1, and converts a
 * DictLanguage into one of them.
 */
package com.rallelix.diodict.common.define.lang

import com.rallelix.diodict.common.define.powersearch.DictLanguage

enum class DHWRLang(val value: Int) {

    ENGLISH(0),
    KOREAN(101),
    CHINESE(102),
    JAPANESE(105),
    NOT_SUPPORT(-1);

    companion object {
        /**
         * DEL_CHINESE, _SIMP and _TRAD give CHINESE (102), but SIMPTRAD, ZHUYIN and others like
         * DEL_FRENCH fall to NOT_SUPPORT (-1).
         */
        fun convert(language: DictLanguage): DHWRLang {
            return when (language) {
                DictLanguage.DEL_ENGLISH -> ENGLISH
                DictLanguage.DEL_CHINESE -> CHINESE
                DictLanguage.DEL_KOREAN -> KOREAN
                DictLanguage.DEL_JAPANESE -> JAPANESE
                DictLanguage.DEL_CHINESE_SIMP -> CHINESE
                DictLanguage.DEL_CHINESE_TRAD -> CHINESE
                else -> NOT_SUPPORT
            }
        }
    }

}
