/*
 * Maps a script category (CodeBlock) to the dictionary languages whose search input can be written
 * in that script. Each call builds a new list: most blocks map to a single language, while
 * ALPHABET/LATIN, ARABIC, CHINESE and CYRILLIC map to several. NUMBER yields every DictLanguage
 * value, and any block not listed yields an empty list.
 */
package com.rallelix.diodict.common.util.lang

import com.rallelix.diodict.common.define.CodeBlock
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.common.define.powersearch.DictLanguage.*

object CodeBlockConverter {
    // Order of the returned list follows the add calls below, e.g. CYRILLIC gives [DEL_RUSSIAN,
    // DEL_UKRAINIAN]; callers get a mutable ArrayList typed as List.
    fun convertCodeBlockToDictLang(codeBlock: CodeBlock): List<DictLanguage> {
        val returnLangList = arrayListOf<DictLanguage>()

        when (codeBlock) {
            // ALPHABET and LATIN share one branch, so both produce the same 18 languages.
            CodeBlock.ALPHABET,
            CodeBlock.LATIN -> {
                returnLangList.add(DEL_DANISH)
                returnLangList.add(DEL_DUTCH)
                returnLangList.add(DEL_ENGLISH)
                returnLangList.add(DEL_FINNISH)
                returnLangList.add(DEL_FRENCH)
                returnLangList.add(DEL_GAEILGE)
                returnLangList.add(DEL_GERMAN)
                returnLangList.add(DEL_INDONESIAN)
                returnLangList.add(DEL_ITALIAN)
                returnLangList.add(DEL_MALAYSIAN)
                returnLangList.add(DEL_NORWEGIAN)
                returnLangList.add(DEL_ESPANOL)
                returnLangList.add(DEL_SWEDISH)
                returnLangList.add(DEL_PORTUGUESE)
                returnLangList.add(DEL_POLISH)
                returnLangList.add(DEL_TURKISH)
                returnLangList.add(DEL_VIETNAMESE)
                returnLangList.add(
                    DEL_CHINESE_PINYIN
                ) // 병음도 라틴 문자로 입력됨
            }

            // Four languages written in Arabic script share this block.
            CodeBlock.ARABIC -> {
                returnLangList.add(DEL_ARABIC)
                returnLangList.add(DEL_URUD_ARABIC)
                returnLangList.add(DEL_PERSIAN)
                returnLangList.add(DEL_URUD)
            }

            CodeBlock.CHINESE -> {
                returnLangList.add(DEL_CHINESE)
                returnLangList.add(DEL_CHINESE_SIMP)
                returnLangList.add(DEL_CHINESE_TRAD)
                returnLangList.add(DEL_JAPANESE_KANJI) // 한자는 일본어 한자로도 검색
            }

            CodeBlock.CYRILLIC -> {
                returnLangList.add(DEL_RUSSIAN)
                returnLangList.add(DEL_UKRAINIAN)
            }

            CodeBlock.GREEK -> returnLangList.add(DEL_GREEK)
            CodeBlock.HINDI -> returnLangList.add(DEL_HINDI)
            CodeBlock.JAPANESE -> returnLangList.add(DEL_JAPANESE)
            CodeBlock.HANGUL -> returnLangList.add(DEL_KOREAN)
            CodeBlock.THAI -> returnLangList.add(DEL_THAI)
            CodeBlock.CHINESE_BOFOMOTO -> returnLangList.add(DEL_CHINESE_ZHUYIN)
            CodeBlock.KHMER -> returnLangList.add(DEL_KHMER)
            CodeBlock.JAPANESE_KANJI -> returnLangList.add(
                DEL_JAPANESE_KANJI
            )

            // Digits are not tied to one script, so every DictLanguage constant is returned, in
            // declaration order. toCollection fills returnLangList and returns that same list.
            CodeBlock.NUMBER -> return DictLanguage.values().toCollection(returnLangList)
            else -> {}//아래 부분에서 return이 처리되고 있으므로 따로 처리할 필요없음
        }

        // Blocks that fall into else reach here with nothing added and return an empty list.
        return returnLangList
    }

}
