/*
 * Runs one dictionary search that falls back in three stages: the exact word, then its lemma, then
 * spell-check suggestions. Each later stage runs only while the shared result list is still empty.
 * Results are always delivered through handler.post, including the empty list for a blank word.
 */
package com.rallelix.diodict.five.search

import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.model.SearchResultList

class HyperSearchTask(private val searchWord: String,
                      private val callback: (SearchResultList) -> Unit) : BaseSearchTask() {

    override fun cancel() {

    }

    override fun startTask() {
        val hyperSearchResultList = SearchResultList()
        if(searchWord.isBlank()) {
            handler.post { callback(hyperSearchResultList) }
            return
        }
        val langList = getLanguageList(searchWord)
        // Keeps the checked dictionaries whose source language matches a language detected from
        // the first character.
        val checkedDictList = SearchUtils.getCheckedDictList().filter { dictType ->
            langList.contains(DictDBManager.getSourceLanguage(dictType))
        }.filter { !DictDBManager.isPinyinDict(it) }    // Hyper Search에서는 Pinyin 사전 검색 안함


        checkedDictList.forEach { dbType ->
            exactSearch(searchWord, dbType)?.run {
                hyperSearchResultList.add(dbType, this)
            }
        }

        if(hyperSearchResultList.isEmpty()) {
            // lemma 확인
            checkedDictList.forEach { dbType ->
                getLemmaWord(searchWord, dbType)?.run {
                    // Skips a lemma equal to the input, because the first stage already searched
                    // that word.
                    if (searchWord != this) {
                        exactSearch(this, dbType)?.run {
                            hyperSearchResultList.add(dbType, this)
                        }
                    }
                }
            }
        }

        if(hyperSearchResultList.isEmpty()) {
            // spell Check
            val spellCheckDBList = getDBListForSpellCheck(langList, checkedDictList)
            if (spellCheckDBList.isNotEmpty() && EngineManager.getInstance().searchSpellCheck(searchWord, spellCheckLanguage)) {
                // Results from all matching suggestions are merged into one list, and the
                // suggested word itself is ignored.
                updateSpellCheckResult(spellCheckDBList) { _, searchResult ->
                    hyperSearchResultList.addAll(searchResult)
                }
            }
        }

        handler.post { callback(hyperSearchResultList) }
    }

}
