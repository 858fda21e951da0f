/*
 * Looks up the word by exact match in every checked dictionary whose source language fits the
 * word, and tries the lemma form only when no dictionary matched at all. Every path, including a
 * blank word, sends one SearchResultList through handler to the callback, empty if nothing was
 * found.
 */
package com.rallelix.diodict.five.search

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.model.SearchResultList

class RecentlySearchTask(private val searchWord: String, private val callback: (result: SearchResultList) -> Unit) : BaseSearchTask() {

    /**
     * Cancellation does nothing, so a started search always runs to the end and calls back.
     */
    override fun cancel() {}

    override fun startTask() {
        val result = SearchResultList()
        if (searchWord.isBlank()) {
            handler.post{
                callback(result)
            }
            return
        }
        val languageList = getLanguageList(searchWord)
        val checkedDict = SearchUtils.getCheckedDictList()
        val dicList = ArrayList<DBType>()
        for (dbType in checkedDict) {
            if (languageList.contains(DictDBManager.getSourceLanguage(dbType))) {
                dicList.add(dbType)
            }
        }
        for (dbType in dicList) {
            val list = exactSearch(searchWord, dbType)
            // Dictionaries whose exact search returns null are left out of the result.
            if (list != null) {
                result.add(dbType, list)
            }
        }
        if (result.isEmpty()) {
            // no exact match: retry with the lemma form of the word
            for (dbType in dicList) {
                val lemmaWord = getLemmaWord(searchWord, dbType)
                if (lemmaWord != null && searchWord != lemmaWord) {
                    val list = exactSearch(lemmaWord, dbType)
                    if (list != null) {
                        result.add(dbType, list)
                    }
                }
            }
        }
        handler.post{
            callback(result)
        }
    }
}
