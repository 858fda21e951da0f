/*
 * Runs plain or wildcard word searches, plus a follow-on search keyed by a suid, and copies at
 * most resultSize native results into a reusable list. Both entry points set the native result
 * size to twice resultSize before searching. fillResultList asks findStartPosition where to begin.
 * For a new search, it walks back from the native result position over entries whose normalized
 * keyword equals the normalized input. For a follow-on search, it starts one entry past that
 * position.
 */
package com.rallelix.diodict.engine.search

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.engine.EngineNative
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.engine.utils.StringConvert

internal class WordSearcher {

    private val _resultList: ArrayList<WordListItem> = ArrayList()

    private fun doubleSize(size: Int) = size * 2

    private fun findStartPosition(
        dbType: DBType,
        word: String,
        isNext: Boolean
    ): Int {
        val result = EngineNative.LibGetResult()
        // fillResultList calls this only after LibGetResult returned non-null.
        var startPos = result!!.getResultPosition()

        // A follow-on search skips the entry at the result position.
        if (isNext) startPos += 1

        if (!isNext && EngineNative.LibGetResult() != null) {
            val strKeyword = DictString.normalizeKeyword(word)
            // Suppose the position is 7, entries 5 to 7 match the keyword and entry 4 differs. The
            // loop sets startPos to 7, 6 and 5, breaks at 4, and returns 5. If entry 7 already
            // differs, it breaks at once and 7 stays.
            for (i in startPos downTo 0) {
                val wordResult = EngineNative.LibGetWordList(i, dbType.value)
                val suid = EngineNative.LibGetWordSuid(i)
                val wordData = WordListItem(wordResult, suid, dbType)
                // normalizeKeyword is applied to both sides, so any difference it removes still
                // counts as a match.
                val compareResult = DictString.normalizeKeyword(wordData.keyword).compareTo(strKeyword)
                if (compareResult != 0) break
                startPos = i
            }
        }
        return startPos
    }

    private fun fillResultList(
        word: String,
        dbType: DBType,
        isNext: Boolean,
        resultSize: Int
    ) {
        EngineNative.LibGetResult()?.let {
            val startPos = findStartPosition(dbType, word, isNext)
            // startPos can lie before the result position, so the window moves back with it; for
            // example, startPos 5, size 40 and resultSize 20 copy 5 to 24.
            val maxSize = if (it.getSize() - startPos > resultSize) {
                startPos + resultSize
            } else {
                it.getSize()
            }

            for (i in startPos until maxSize) {
                val wordResult = EngineNative.LibGetWordList(i, dbType.value)
                val suid = EngineNative.LibGetWordSuid(i)
                _resultList.add(
                    WordListItem(
                        wordData = wordResult,
                        suid = suid,
                        fileType = dbType
                    )
                )
            }
        }
    }

    fun destroy() = _resultList.clear()

    fun getResultList() = _resultList


    fun searchWord(
        word: String,
        dbType: DBType,
        resultSize: Int
    ): Boolean {
        _resultList.clear()

        val searchWord = StringConvert.convertSearchWordToByte(word)
        EngineNative.LibSetResultSize(doubleSize(resultSize))

        // The wildcard choice comes from the word itself here, while searchWordNext takes it as a
        // flag, so callers must pass the matching value.
        val resultCode = if (DictString.getIndexOfWildcardCharacter(word) >= 0) {
            EngineNative.LibWildCardSearch(
                searchWord,
            )
        } else {
            EngineNative.LibSearchWord(
                searchWord,
                false,
            )
        }

        return if (resultCode == 0) {
            fillResultList(word, dbType, false, resultSize)
            true
        } else {
            false
        }
    }

    fun searchWordNext(
        word: String,
        suid: Int,
        dbType: DBType,
        resultSize: Int,
        isWildCardSearch: Boolean,
    ): Boolean {
        _resultList.clear()

        val searchWord = StringConvert.convertSearchWordToByte(word)
        EngineNative.LibSetResultSize(doubleSize(resultSize))

        val resultCode = if (isWildCardSearch) {
            // The suid is forwarded to the ...ByWL native calls, and the word is converted the
            // same way as in searchWord.
            EngineNative.LibWildCardSearchByWL(
                searchWord,
                suid
            )
        } else {
            EngineNative.LibSearchByWL(
                searchWord,
                suid,
                false
            )
        }

        // Only a code of 0 fills the list, starting one entry past the native result position.
        return if (resultCode == 0) {
            fillResultList(word, dbType, true, resultSize)
            true
        } else {
            false
        }
    }

}
