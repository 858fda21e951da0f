/*
 * Returns the lemma forms of a word through one shared lemma engine, after checking that
 * lemmatization is enabled and that both the per-language dictionary path and the ICU path are
 * set. Results are cached per language for only the most recently asked word. A cache miss opens
 * the engine for that language, collects each distinct lemma in token order, closes the engine and
 * stores the list. Callers receive the cached list itself.
 */
package com.rallelix.diodict.lemma

import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.setting.DictSettings
import diodict.lemma.DioDictLemma
import diodict.lemma.LemmaLanguage

object LemmaManager {
    private val lemmaEngine = DioDictLemma()
    private val lemmaVersion: String = lemmaEngine.lemmaJarBuildConfigVersion ?: ""
    val lemmaJarVersion: String
        get() = lemmaVersion

    private val lemmaCache = HashMap<LemmaLanguage, ArrayList<String>>()
    private var lastWord: String? = null

    fun getLemmaWord(word: String, language: LemmaLang): ArrayList<String>? {
        var lemmaAr: ArrayList<String>? = null
        if (language == LemmaLang.NOT_SUPPORT) return lemmaAr
        if (!DictSettings.useLemma) return lemmaAr
        val lemmaPath = DictSettings.lemmaPath
        val icuPath = DictSettings.icuPath
        if (lemmaPath.isEmpty() || icuPath.isEmpty()) return lemmaAr
        if (lemmaPath[language] == null) return lemmaAr
        try {
            // The engine language is found by constant name, so LemmaLang and LemmaLanguage must
            // share names.
            val lemmaLang = LemmaLanguage.valueOf(language.name)
            // A new word empties the whole cache, so asking for "ran" and then "run" drops every
            // cached "ran" list.
            if (lastWord == null || word != lastWord) {
                lastWord = word
                lemmaCache.clear()
            }
            lemmaAr = lemmaCache[lemmaLang]
            if (lemmaAr == null) {
                lemmaAr = ArrayList()
                if (lemmaEngine.open(lemmaPath[language], icuPath, lemmaLang)) {
                    for (token in lemmaEngine.lemmatize(word)) {
                        if (!lemmaAr.contains(token.lemma)) lemmaAr.add(token.lemma)
                    }
                }
                // Closing runs even when open fails, so every lookup leaves the engine closed, and
                // a failed open caches an empty list.
                lemmaEngine.close()
                lemmaCache[lemmaLang] = lemmaAr
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return lemmaAr
    }
}
