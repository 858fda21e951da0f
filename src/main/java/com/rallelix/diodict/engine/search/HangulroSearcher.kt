/*
 * Runs a native Hangulro search for a word in the source language of a DB type and copies the
 * native result into a reusable list of WordListItem. searchWord clears the list, maps the DB's
 * source language to HangulroLang and stops with false when it is NOT_SUPPORT. It then passes the
 * word as char codes and fills the list only when the native call returns 0. getResultList hands
 * out the same list, so a later search or destroy empties what callers hold.
 */
package com.rallelix.diodict.engine.search

import com.rallelix.diodict.common.define.lang.HangulroLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineNative
import com.rallelix.diodict.engine.WordListItem

internal class HangulroSearcher {

    private val _resultList: ArrayList<WordListItem> = ArrayList()

    private fun fillResultList(dbType: DBType) {
        EngineNative.LibGetResult()?.let {
            // There is no cap here, so every entry from the result position to getSize is copied;
            // for example, position 3 and size 10 copy indexes 3 to 9.
            for (i in it.getResultPosition() until it.getSize()) {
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
        dbType: DBType
    ): Boolean {
        _resultList.clear()

        val hangulroLang = HangulroLang.convert(DictDBManager.getSourceLanguage(dbType))
        // An unsupported language returns before any native call, which leaves the list empty.
        if (hangulroLang == HangulroLang.NOT_SUPPORT) return false

        // 네이티브 검색은 검색어를 문자 코드 배열로 받는다.
        val validWordKey = IntArray(searchWord.length)
        // Each element is one UTF-16 code unit, so a character outside the BMP becomes two
        // entries.
        for (i in validWordKey.indices) {
            validWordKey[i] = searchWord[i].code
        }

        val resultCode = EngineNative.LibHangulroSearch(
            validWordKey,
            true,
            hangulroLang.value
        )
        return if (resultCode == 0) {
            fillResultList(dbType)
            true
        } else {
            false
        }
    }

}
