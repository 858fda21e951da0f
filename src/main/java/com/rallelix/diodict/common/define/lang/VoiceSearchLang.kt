/*
 * Lists the locales offered for voice search and maps a chosen locale to the dictionary language
 * used for searching. The list is filled once, when the object is first accessed, and convert
 * recognizes the same seven locales, with US and UK both giving English.
 */
package com.rallelix.diodict.common.define.lang

import com.rallelix.diodict.common.define.powersearch.DictLanguage
import java.util.Locale

object VoiceSearchLang {
    /**
     * Entries keep the order added in init, starting with Korean.
     */
    val VOICE_SEARCH_LANGUAGES = ArrayList<Locale>()

    init {
        VOICE_SEARCH_LANGUAGES.add(Locale.KOREAN)
        VOICE_SEARCH_LANGUAGES.add(Locale.US)
        VOICE_SEARCH_LANGUAGES.add(Locale.UK)
        VOICE_SEARCH_LANGUAGES.add(Locale.JAPANESE)
        VOICE_SEARCH_LANGUAGES.add(Locale.CHINESE)
        VOICE_SEARCH_LANGUAGES.add(Locale("vi"))
        VOICE_SEARCH_LANGUAGES.add(Locale("es"))
    }

    /**
     * convert
     *
     * @param locale Locale
     * @return DictLanguage
     */
    fun convert(locale: Locale): DictLanguage? {
        var dictLanguage: DictLanguage? = null
        // Locale equality compares language, country and variant, so a "ko_KR" locale does not
        // equal Locale.KOREAN and returns null.
        if (locale == Locale.KOREAN) {
            dictLanguage = DictLanguage.DEL_KOREAN
        } else if (locale == Locale.UK || locale == Locale.US) {
            dictLanguage = DictLanguage.DEL_ENGLISH
        } else if (locale == Locale.JAPANESE) {
            dictLanguage = DictLanguage.DEL_JAPANESE
        } else if (locale == Locale.CHINESE) {
            dictLanguage = DictLanguage.DEL_CHINESE
        } else if (locale == Locale("vi")) {
            dictLanguage = DictLanguage.DEL_VIETNAMESE
        } else if (locale == Locale("es")) {
            dictLanguage = DictLanguage.DEL_ESPANOL
        }
        return dictLanguage
    }
}
