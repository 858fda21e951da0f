/*
 * Shared lookup steps for search tasks, run through the EngineManager singleton and DictDBManager.
 * exactSearch and updateSpellCheckResult read result lists that the engine holds after a search
 * call, so each read must come after its matching search. The first character picks the candidate
 * languages, lemmas give a base-form fallback, and spell-check suggestions go only to dictionaries
 * in spellCheckLanguage.
 */
package com.rallelix.diodict.five.search

import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.common.util.lang.CharacterInfo
import com.rallelix.diodict.common.util.lang.CodeBlockConverter
import com.rallelix.diodict.common.util.task.BaseTask
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.lemma.LemmaManager

abstract class BaseSearchTask : BaseTask() {

    fun getTag(): String = "BaseSearchTask"

    /**
     * Only the first character's code block decides the languages, so a word that mixes scripts is
     * classified by its leading letter.
     */
    protected fun getLanguageList(word: String): List<DictLanguage> =
        CodeBlockConverter.convertCodeBlockToDictLang(CharacterInfo.getCodeBlockInFirstChar(word, false))

    /**
     * Returns null when the dictionary's source language has no lemma support or no lemma is
     * found; otherwise only the first lemma is used.
     */
    protected fun getLemmaWord(word: String, dbType: DBType): String? {
        val lemmaLang = LemmaLang.convert(DictDBManager.getSourceLanguage(dbType))
        return if (lemmaLang == LemmaLang.NOT_SUPPORT) {
            null
        } else {
            LemmaManager.getLemmaWord(word, lemmaLang)?.firstOrNull()
        }
    }

    /**
     * Empty unless the detected languages include spellCheckLanguage; otherwise keeps just the
     * checked dictionaries whose source language matches it.
     */
    protected fun getDBListForSpellCheck(langList: List<DictLanguage>, checkedDictList: List<DBType>): List<DBType> =
        if (langList.contains(spellCheckLanguage)) {
            checkedDictList.filter { spellCheckLanguage == DictDBManager.getSourceLanguage(it) }.run {
                if(isEmpty()) mutableListOf()
                else this
            }
        } else {
            mutableListOf()
        }

    /**
     * Items are copied from the engine's totalResultList, so this read must directly follow
     * searchTotal; null means searchTotal reported no match.
     */
    protected fun exactSearch(word: String, dbType: DBType): ArrayList<SearchResultItem>? =
        if (EngineManager.getInstance().searchTotal(word, dbType, 50)) {
            DioDictApplication.logI(getTag(), "exactSearch success $dbType $word")
            ArrayList<SearchResultItem>().apply {
                EngineManager.getInstance().totalResultList?.forEach {
                    add(SearchResultItem(it.dbType, it.keyword, it.suid))
                }
            }
        } else {
            DioDictApplication.logI(getTag(), "exactSearch no result $dbType $word")
            null
        }

    /**
     * Walks the engine's spellCheckResultList, so a successful spell-check search must run first.
     * Each suggestion is searched in every non-Pinyin dictionary, and the callback fires only for
     * suggestions that have hits, stopping after five of those.
     */
    protected fun updateSpellCheckResult(dbTypeList: List<DBType>, spellCheckCallback: (String, SearchResultList) -> Unit) {
        var searchCount = 0
        EngineManager.getInstance().spellCheckResultList.forEach { word ->
            val diffWordSearchResultList = SearchResultList().apply {
                dbTypeList.forEach { dbType ->
                    if(!DictDBManager.isPinyinDict(dbType)) {
                        exactSearch(word, dbType)?.run {
                            this@apply.add(dbType, this)
                        }
                    }
                }
            }
            if (!diffWordSearchResultList.isEmpty()) {
                searchCount += 1
                spellCheckCallback(word, diffWordSearchResultList)
            }
            if (searchCount >= 5) {
                return
            }
        }
    }

    val spellCheckLanguage: DictLanguage = DictLanguage.DEL_ENGLISH // 현재는 영어만 지원
}
