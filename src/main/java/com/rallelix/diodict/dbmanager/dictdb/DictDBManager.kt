/*
 * Holds one process-wide table from DBType to DBInfo and answers per-dictionary lookups from it.
 * initDBManager replaces the whole table, so until it runs every getter takes its missing-entry
 * path. An entry is either a main DB or an extra DB with a parent. Extra entries resolve to the
 * parent for the file name and the original type, while the pair type, ICU file and extra list
 * come only from main entries. A missing type gives a value such as DEDT_MAX, DEL_MAX, DECV_MAX,
 * -1, an empty string, null or false rather than throwing.
 */
package com.rallelix.diodict.dbmanager.dictdb

import com.rallelix.diodict.common.define.powersearch.ContentsVendor
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage

/**
 * @brief DB 정보를 데이터베이스 식별자를 찾아 반환하는 역할을 한다.
 */
object DictDBManager {
    private val dbInfoTable = HashMap<DBType, DBInfo>()

    fun getContentsVendor(dbType: DBType): ContentsVendor {
        val info = dbInfoTable[dbType]
        return info?.contentVonder ?: ContentsVendor.DECV_MAX
    }

    fun getCopyrightRes(dbType: DBType): Int {
        val info = dbInfoTable[dbType]

        return info?.copyrightStrRes ?: -1
    }

    /**
     * The parent of an extra entry must be in the table as a main entry, because the cast is
     * unchecked. A missing key or a null file name gives an empty string.
     */
    fun getDictFilename(dbType: DBType): String {
        val info = dbInfoTable[dbType] ?: return ""

        // 부가 DB는 부모 DB의 파일명을 사용한다
        return when (info) {
            is DBInfo.DBInfoMain -> info
            is DBInfo.DBInfoExtra -> dbInfoTable[info.parentDBType] as DBInfo.DBInfoMain
        }.dbFileName ?: ""
    }

    fun getDictNameRes(dbType: DBType): Int {
        val info = dbInfoTable[dbType]

        return info?.dbNameRes ?: -1
    }

    fun getExtraDBTypes(dbType: DBType): List<DBType>? {
        val info = dbInfoTable[dbType] ?: return null

        return when (info) {
            is DBInfo.DBInfoMain -> info.extraDBTypes
            is DBInfo.DBInfoExtra -> null
        }
    }

    fun getICUFileName(dbType: DBType): String? {
        val info = dbInfoTable[dbType]

        return (info as? DBInfo.DBInfoMain)?.icuFileName
    }

    fun getOriginalDBType(dbType: DBType): DBType {
        val info = dbInfoTable[dbType] ?: return DBType.DEDT_MAX

        return when (info) {
            is DBInfo.DBInfoMain -> dbType
            is DBInfo.DBInfoExtra -> info.parentDBType
        }
    }

    fun getPairDBType(dbType: DBType): DBType {
        val info = dbInfoTable[dbType] ?: return DBType.DEDT_MAX

        return when (info) {
            is DBInfo.DBInfoMain -> info.pairDBType ?: DBType.DEDT_MAX
            is DBInfo.DBInfoExtra -> DBType.DEDT_MAX
        }
    }

    fun getSourceLanguage(dbType: DBType): DictLanguage {
        val info = dbInfoTable[dbType]

        return info?.sourceLang ?: DictLanguage.DEL_MAX
    }

    fun getTargetLanguage(dbType: DBType): DictLanguage {
        val info = dbInfoTable[dbType]

        return info?.targetLang ?: DictLanguage.DEL_MAX
    }

    fun initDBManager(dbInfo: Map<DBType, DBInfo>) {
        // Clearing first drops types that are absent from the new map. putAll copies the entries,
        // so later edits to the caller's map don't reach the table.
        dbInfoTable.clear()
        dbInfoTable.putAll(dbInfo)
    }

    val isDBInfoTableEmpty: Boolean
        get() = dbInfoTable.isEmpty()

    fun isExtraDBType(dbType: DBType): Boolean {
        val info = dbInfoTable[dbType]

        return info is DBInfo.DBInfoExtra
    }

    /**
     * True only for an extra entry whose extraType is KANJI. The Pinyin and Zhuyin checks below
     * follow the same rule.
     */
    fun isKanjiDict(dbType: DBType): Boolean {
        val info = dbInfoTable[dbType] ?: return false

        return (info as? DBInfo.DBInfoExtra)?.extraType == ExtraType.KANJI
    }

    fun isPinyinDict(dbType: DBType): Boolean {
        val info = dbInfoTable[dbType] ?: return false

        return (info as? DBInfo.DBInfoExtra)?.extraType == ExtraType.PINYIN
    }

    fun isZhuyinDict(dbType: DBType): Boolean {
        val info = dbInfoTable[dbType] ?: return false

        return (info as? DBInfo.DBInfoExtra)?.extraType == ExtraType.ZHUYIN
    }
}
