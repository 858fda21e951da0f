/*
 * Runs a prefix search for a word across the checked dictionaries whose source language fits the
 * word, paging through engine results and posting each dictionary's matches to a CallBack through
 * handler. startTask drives the flow: for each dictionary, searchWithNext calls searchFirst and
 * then searchNextPage, which filter the engine's word list with filterByPrefix and merge what
 * passes into a NormalWordToResultList with addResults. dropCount is state shared by these calls
 * and ends paging once too many keywords miss the prefix. Any step may call checkInterrupted, so
 * after cancel the next check throws and the task ends with onCancel.
 */
package com.rallelix.diodict.five.search

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.engine.WordListItem
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.model.NormalWordToResultList
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList

class PreMatchSearchTask(private val searchWord: String, private val callback: CallBack) : BaseSearchTask() {

    companion object {
        /**
         * Shared by every instance and cleared at the start of each startTask; searchFirst stores
         * each dictionary's first page of prefix matches here, keyed by the dbType of the first
         * match, and later pages are not added.
         */
        val allResultList = HashMap<DBType, ArrayList<WordListItem>>()
    }

    /**
     * Thrown by checkInterrupted to unwind the search from any depth; only startTask catches it.
     */
    class CancelSearchException : Exception()

    /**
     * Counts keywords in a row that failed the prefix test; a match resets it to 0, and 6 or more
     * means the limit is reached.
     */
    private var dropCount: Int = 0
    private val resultLimit = 50
    private var interrupted = false

    private fun isDropLimitReached():Boolean {
            return when (dropCount) {
                in 6..Integer.MAX_VALUE -> { true }
                else -> { false }
            }
    }

    /**
     * Pages are requested only if the first page added something, and paging goes on until the
     * drop limit is reached or a page adds nothing.
     */
    private fun searchWithNext(word: String, dbType: DBType, result: NormalWordToResultList): NormalWordToResultList {
        if (searchFirst(word, dbType, result)) {
            while(true) {
                if (isDropLimitReached()) {
                    break
                }
                checkInterrupted()
                if (!searchNextPage(word, dbType, result)) {
                    break
                }
            }
        }
        return result
    }

    /**
     * Keeps the keywords whose cleaned form starts with the word, or with the part before its
     * first wildcard: a wildcard at index 3 means only the first three characters are compared.
     * Extra dictionaries without a wildcard compare the pronunciation word. Once the drop limit is
     * reached, the rest of the page is not examined.
     */
    private fun filterByPrefix(word: String, isExtraDict:Boolean, wordLists: ArrayList<WordListItem>): ArrayList<WordListItem> {
        val keywords = ArrayList<WordListItem>()
        val pos = DictString.getIndexOfWildcardCharacter(word)
        val isWildcardContained = (pos >= 0)
        // A wildcard at position 0 leaves an empty prefix, which every keyword starts with.
        val searchString = if (pos >= 0) {
            word.substring(0, pos)
        }
        else {
            word
        }
        for (wordList in wordLists ) {
            checkInterrupted()
            val removedWord = if (!isWildcardContained && isExtraDict)
                DictString.removeOtherBracket(
                    DictString.getPronWord(wordList.keyword)
                )
            else {
                DictString.removeOtherBracket(
                    DictString.removePronBracket(wordList.keyword)
                )
            }
            if (PreMatchSearchModule.startsWith(removedWord, searchString)) {
                DioDictApplication.logI(getTag(), "pre-match keyword:$removedWord searchWord:$word dropCount:$dropCount")
                keywords.add(wordList)
                dropCount = 0
            }
            else {
                DioDictApplication.logI(getTag(), "no pre-match keyword:$removedWord searchWord:$word dropCount:$dropCount")
                dropCount++
                if (isDropLimitReached()) {
                    DioDictApplication.logI(getTag(), "search finish")
                    break
                }
            }
        }
        return keywords
    }

    /**
     * Once result holds 5 keys, the first item with a new normalized key stops the loop, though
     * items with an existing key are still added before that. Items that normalize to empty are
     * skipped. The return value tells searchWithNext whether to keep paging.
     */
    private fun addResults(list: ArrayList<WordListItem>, result: NormalWordToResultList): Boolean {
        if (list.isEmpty()) {
            return false
        }
        var addCount = 0
        for (item in list) {
            checkInterrupted()
            val removedItemKeyword = DictString.normalizeKeyword(item.keyword, DictDBManager.isExtraDBType(item.dbType))
            if (removedItemKeyword.isEmpty()) {
                continue
            }
            if (result.size >= 5 && !result.contains(removedItemKeyword)) {
                break
            }
            result.add(removedItemKeyword, SearchResultItem(item.dbType, item.keyword, item.suid))
            addCount++
        }
        return (addCount > 0)
    }

    /**
     * A page shorter than resultLimit is treated as the last one: dropCount is raised to 6 before
     * filtering, so the first non-matching keyword ends it.
     */
    private fun searchFirst(word: String, dbType: DBType, result: NormalWordToResultList): Boolean {
        if (EngineManager.getInstance().searchWord(word, dbType, resultLimit)) {
            DioDictApplication.logI(getTag(), "search success $dbType $word")
            checkInterrupted()
            val list = EngineManager.getInstance().wordResultList
            if (list != null) {
                if (list.size < resultLimit) {
                    dropCount = 6
                }
                checkInterrupted()
                val keywords = filterByPrefix(word, DictDBManager.isExtraDBType(dbType), list)
                if (keywords.size > 0) {
                    allResultList[keywords[0].dbType] = ArrayList<WordListItem>(keywords)
                }
                if (addResults(keywords, result)) {
                    return true
                }
            }
        }
        DioDictApplication.logI(getTag(), "search no result $dbType $searchWord")
        return false
    }

    /**
     * Asks the engine for the next page; unlike searchFirst, it does not record matches in
     * allResultList.
     */
    private fun searchNextPage(word: String, dbType: DBType, result: NormalWordToResultList): Boolean {
        if (EngineManager.getInstance().searchWordNext(word, dbType, resultLimit)) {
            DioDictApplication.logI(getTag(), "searchNext success $dbType $word")
            checkInterrupted()
            val list = EngineManager.getInstance().wordResultList
            if (list != null) {
                if (list.size < resultLimit) {
                    dropCount = 6
                }
                checkInterrupted()
                val keywords = filterByPrefix(word, DictDBManager.isExtraDBType(dbType), list)
                if (addResults(keywords, result)) {
                    return true
                }
            }
        }
        DioDictApplication.logI(getTag(), "searchNext no result $dbType $word")
        return false
    }

    /**
     * Only sets the flag; the running search stops at its next checkInterrupted call.
     */
    override fun cancel() {
        interrupted = true
        DioDictApplication.logI(getTag(), "cancel")
    }

    @Throws(CancelSearchException::class)
    private fun checkInterrupted() {
        if (interrupted) {
            throw CancelSearchException()
        }
    }

    override fun startTask() {
        allResultList.clear()
        // A blank word skips all searching but still reports onFinish.
        if (searchWord.isBlank()) {
            handler.post {
                callback.onFinish()
            }
            return
        }
        try {
            val wildcard = DictString.getIndexOfWildcardCharacter(searchWord) >= 0
            var isFound = false
            val languageList = getLanguageList(searchWord)
            val checkedDict = SearchUtils.getCheckedDictList()
            val dicList = ArrayList<DBType>()
            for (dbType in checkedDict) {
                if (languageList.contains(DictDBManager.getSourceLanguage(dbType))) {
                    dicList.add(dbType)
                }
            }
            val newWord = if (wildcard) DictString.getWordForWildCharacter(searchWord) else searchWord
            for (dbType in dicList) {
                checkInterrupted()
                val result = NormalWordToResultList()
                // Each dictionary starts with a fresh miss count and its own result list.
                dropCount = 0
                // do search first and when a full page of results comes back, do next
                searchWithNext(newWord, dbType, result)
                if (result.size > 0) {
                    isFound = true
                    handler.post {
                        callback.onAddWordSearchResult(dbType, result)
                    }
                }
                // isFound carries over between dictionaries, so once any dictionary has produced
                // results, later ones skip the lemma retry. Wildcard searches never retry.
                if (!isFound && !wildcard) {
                    val lemmaWord = getLemmaWord(newWord, dbType)
                    if (lemmaWord != null && newWord != lemmaWord) {
                        searchWithNext(lemmaWord, dbType, result)
                        if (result.size > 0) {
                            isFound = true
                            handler.post {
                                callback.onAddWordSearchResult(dbType, result)
                            }
                        }
                    }
                }
            }
            // Spell check runs only when no dictionary matched and there is no wildcard, and it
            // uses searchWord rather than newWord.
            if (!isFound && !wildcard) {
                val spellCheckableDictList = getDBListForSpellCheck(languageList, dicList)
                checkInterrupted()
                if (spellCheckableDictList.isNotEmpty() &&
                    EngineManager.getInstance().searchSpellCheck(searchWord, spellCheckLanguage)) {
                    updateSpellCheckResult(spellCheckableDictList) { spellCheckWord, result ->
                        checkInterrupted()
                        handler.post {
                            callback.onAddSpellCheckResult(spellCheckWord, result)
                        }
                    }
                }
            }
            // A cancel that arrives after the last search still reports onCancel instead of
            // onFinish.
            checkInterrupted()
            handler.post {
                callback.onFinish()
            }
        } catch (e: CancelSearchException) {
            DioDictApplication.logI(getTag(), "user canceled")
            handler.post {
                callback.onCancel()
            }
        }
    }

    interface CallBack {
        fun onAddWordSearchResult(dbType: DBType, result: NormalWordToResultList)
        fun onAddSpellCheckResult(spellCheckWord: String, result: SearchResultList)
        fun onFinish()
        fun onCancel()
    }

}
