/*
 * Runs the native unified search for a word in one DB type and copies at most maxResultSize
 * entries into a reusable list. Unlike the other searchers, the result count goes straight into
 * LibUnifiySearch as twice maxResultSize, and success means a positive return value, not 0.
 * fillResultList then reads from the native result's position and stops after maxResultSize
 * entries or at the end of the result.
 */
package com.rallelix.diodict.engine.search

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.engine.EngineNative
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.engine.utils.StringConvert

internal class TotalSearcher {

    private val _resultList: ArrayList<WordListItem> = ArrayList()

    private fun doubleSize(size: Int) = size * 2

    private fun fillResultList(
        dbType: DBType,
        maxResultSize: Int,
    ) {
        EngineNative.LibGetResult()?.let {
            // With position 0 and size 50, maxResultSize 20 stops at 20 and copies 0 to 19.
            val maxSize = if (it.getSize() - it.getResultPosition() > maxResultSize) {
                it.getResultPosition() + maxResultSize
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
        maxResultSize: Int,
    ): Boolean {
        _resultList.clear()

        val resultSize = EngineNative.LibUnifiySearch(
            StringConvert.convertSearchWordToByte(searchWord),
            dbType.value,
            doubleSize(maxResultSize),
            0,
        )
        // A return of zero or below counts as failure, and the list stays empty.
        return if (resultSize > 0) {
            fillResultList(dbType, maxResultSize)
            true
        } else {
            false
        }
    }

}
