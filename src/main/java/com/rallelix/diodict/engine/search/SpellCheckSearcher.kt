/*
 * Wraps the native spell checker. Each searchWord initializes the checker with the DB path and the
 * language's ordinal, runs the check and decodes each suggestion into results. destroy terminates
 * the native checker only when an init has succeeded since the last destroy. Russian and Ukrainian
 * use KOI8-R both to encode the word and to decode suggestions, and all other languages use
 * ISO-8859-1.
 */
package com.rallelix.diodict.engine.search

import com.rallelix.diodict.common.define.lang.SpellCheckLang
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.engine.EngineNative
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

internal class SpellCheckSearcher {
    private val results = ArrayList<String>()
    /**
     * This is set only after a successful init, so LibSpellCheckTerm runs only when the checker
     * was started.
     */
    private var initialized = false

    private fun charsetFor(langType: SpellCheckLang): Charset {
        return if (langType == SpellCheckLang.ELT_RUSSIAN || langType == SpellCheckLang.ELT_UKRAINIAN) {
            // String.toByteArray replaces characters this charset cannot encode with a replacement
            // byte.
            Charset.forName("KOI8-R")
        } else {
            StandardCharsets.ISO_8859_1
        }
    }

    fun destroy() {
        results.clear()
        if (!initialized) return
        EngineNative.LibSpellCheckTerm()
        initialized = false
    }

    fun getResultList() = results

    fun searchWord(
        searchWord: String,
        language: DictLanguage,
        spellCheckDbPath: String
    ): Boolean {
        results.clear()
        val langType = SpellCheckLang.convert(language)
        // The path uses the platform default charset, unlike the word. The ordinal is sent to
        // native code, so reordering SpellCheckLang constants changes the value the checker
        // receives.
        val initResult = EngineNative.LibSpellCheckInit(spellCheckDbPath.toByteArray(Charset.defaultCharset()), langType.ordinal)
        if (initResult != 0) return false

        initialized = true
        val searchResult = EngineNative.LibSpellCheckSearch(searchWord.toByteArray(charsetFor(langType)), langType.ordinal)
        // A failed search returns false but leaves initialized true, so destroy still terminates
        // the checker.
        if (searchResult != 0) return false

        val resultNum = EngineNative.LibGetSpellCheckResultNum()
        for (i in 0 until resultNum) {
            val result = EngineNative.LibGetSpellCheckWordByIndex(i)
            val suggestion = String(result, charsetFor(langType))
            // A correct word whose only suggestion is itself ends with an empty list and false.
            if (suggestion.isNotBlank() && suggestion != searchWord) {
                results.add(suggestion)
            }
        }

        return results.isNotEmpty()
    }
}
