/*
 * Builds static lookup tables from the required DB and lemma file descriptions and answers queries
 * against them. Both HashMaps are filled once, by the companion's init block, the first time the
 * companion is touched. After that the public getters only read them, and nothing reloads them.
 */
package com.cylazo.diodict.sdk.verify

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.cylazo.diodict.sdk.verify.requireinfo.RequireDBFileList
import com.cylazo.diodict.sdk.verify.requireinfo.RequireLemmaFileList
import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings

class FileListManager {
    companion object {
        private var mDBInfoMap = HashMap<DBType, DBFileInfo>()
        private var mLemmaInfoMap = HashMap<LemmaLang, LemmaFileInfo>()

        init {
            println("FileListManager init")
            loadDBFileInfos()
            // The setting is read only at that first access. If lemma use is off then, the lemma
            // map stays empty and getLemmaLanguagePath returns null for every language.
            if (DictSettings.useLemma) {
                loadLemmaFileInfos()
            }
        }

        private fun findDBFileList(dbType: DBType): ArrayList<String>? {
            return findDBFileInfo(dbType)?.fileList
        }

        private fun findDBFileInfo(dbType: DBType): DBFileInfo? {
            return mDBInfoMap[dbType]
        }


        private fun findLemmaFileInfo(language: LemmaLang?): LemmaFileInfo? {
            return mLemmaInfoMap[language]
        }

        private fun loadDBFileInfos() {
            for (each in RequireDBFileList) {
                // A later entry with the same dbType replaces an earlier one.
                mDBInfoMap[each.dbType] = each
            }
        }

        private fun loadLemmaFileInfos() {
            for (each in RequireLemmaFileList) {
                mLemmaInfoMap[each.language] = each
            }
        }

        fun getDBRequireFileList(dbType: DBType): ArrayList<String> {
            // Returns a new list, empty when dbType has no entry, so callers can change it without
            // touching the stored fileList.
            return ArrayList<String>().apply {
                findDBFileList(dbType)?.forEach { each ->
                    add(each)
                }
            }
        }

        fun getLemmaLanguagePath(language: LemmaLang?): String? {
            return findLemmaFileInfo(language)?.languagePath
        }

    }
}
