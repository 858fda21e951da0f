/*
 * Lists eight spell-check languages in declaration order plus ELT_MAX, and converts a DictLanguage
 * into one of them.
 */
package com.rallelix.diodict.common.define.lang

import com.rallelix.diodict.common.define.powersearch.DictLanguage

enum class SpellCheckLang {

    ELT_ENGLISH,
    ELT_FRENCH,
    ELT_GERMAN,
    ELT_SPANISH,
    ELT_PORTUGUESE,
    ELT_ITALIAN,
    ELT_RUSSIAN,
    ELT_UKRAINIAN,
    /**
     * ELT_MAX is also the result for unsupported languages, and its ordinal, 8, equals the count
     * of real languages.
     */
    ELT_MAX;

    companion object {

        /**
         * Languages such as DEL_KOREAN or DEL_JAPANESE return ELT_MAX.
         */
        fun convert(language: DictLanguage): SpellCheckLang {
            return when (language) {
                DictLanguage.DEL_ENGLISH -> ELT_ENGLISH
                DictLanguage.DEL_FRENCH -> ELT_FRENCH
                DictLanguage.DEL_GERMAN -> ELT_GERMAN
                DictLanguage.DEL_ESPANOL -> ELT_SPANISH
                DictLanguage.DEL_PORTUGUESE -> ELT_PORTUGUESE
                DictLanguage.DEL_ITALIAN -> ELT_ITALIAN
                DictLanguage.DEL_RUSSIAN -> ELT_RUSSIAN
                DictLanguage.DEL_UKRAINIAN -> ELT_UKRAINIAN
                else -> ELT_MAX
            }
        }
    }
}
