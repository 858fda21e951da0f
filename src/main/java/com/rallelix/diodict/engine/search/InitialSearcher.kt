/*
 * Runs a native initial search and copies at most resultSize entries into a reusable list.
 * searchWord clears the list and sets the native result size to twice resultSize. It then converts
 * the word with StringConvert and fills the list only when the search returns 0. fillResultList
 * reads from the native result's position and stops after resultSize entries or at the end of the
 * result, whichever comes first.
 */
package com.rallelix.diodict.engine.search

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.engine.EngineNative
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.engine.utils.StringConvert

internal class InitialSearcher {

    private val _resultList: ArrayList<WordListItem> = ArrayList()

    private fun doubleSize(size: Int) = size * 2

    private fun fillResultList(
        dbType: DBType,
        resultSize: Int
    ) {
        EngineNative.LibGetResult()?.let {
            // With position 5 and size 30, resultSize 10 gives 25 > 10, so the loop stops at 15
            // and copies 5 to 14; with size 12 it copies 5 to 11.
            val maxSize = if (it.getSize() - it.getResultPosition() > resultSize) {
                it.getResultPosition() + resultSize
            } else {
                it.getSize()
            }

            for (i in it.getResultPosition() until maxSize) {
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
        searchWord: String,
        dbType: DBType,
        resultSize: Int
    ): Boolean {
        _resultList.clear()

        // This must be set before the search, and the native side gets twice the count that
        // fillResultList copies out.
        EngineNative.LibSetResultSize(doubleSize(resultSize))

        val resultCode = EngineNative.LibInitialSearch(
            StringConvert.convertSearchWordToByte(searchWord)
        )
        return if (resultCode == 0) {
            fillResultList(dbType, resultSize)
            true
        } else {
            false
        }
    }

}
