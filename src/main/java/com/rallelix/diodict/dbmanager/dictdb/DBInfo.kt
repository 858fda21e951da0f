package com.rallelix.diodict.dbmanager.dictdb

import com.rallelix.diodict.common.define.powersearch.ContentsVendor
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage

/**
 * The language and vendor fields default to their MAX values as "unset", and the resource ids
 * default to 0.
 */
sealed class DBInfo(open var dbType: DBType) {
    var copyrightStrRes: Int = 0
    var dbNameRes: Int = 0
    var sourceLang = DictLanguage.DEL_MAX
    var targetLang = DictLanguage.DEL_MAX
    var contentVonder = ContentsVendor.DECV_MAX

    /**
     * @class DBInfoMain
     * @brief 메인 사전 DB, 엑스트라 사전 DT 담고 있는 DT 정의
     * @property DBType         ///< DT 타입
     * @property DBType?        ///< Pair DT 타입
     * @property String         ///< 사전 파일명
     * @property String?        ///< ICU 파일명
     * @property HashMap<ExtraType, DBType>  ///< 연결된 엑스트라 사전 DT 타입 목록 (메인 사전일 경우만)
     */
    data class DBInfoMain(
        override var dbType: DBType,
        var pairDBType: DBType? = null,
    ) : DBInfo(dbType) {
        /**
         * An empty file name means the file name has not been assigned yet.
         */
        var dbFileName: String = ""
        var icuFileName: String? = null
        private val extraTypeMap: HashMap<ExtraType, DBType> = HashMap()

        /**
         * Keyed by ExtraType, so adding a second DB of the same ExtraType replaces the first.
         */
        fun addExtraDBInfo(dbType: DBType, extraType: ExtraType) {
            extraTypeMap[extraType] = dbType
        }

        /**
         * Returns a copy in HashMap order, which is not insertion order.
         */
        val extraDBTypes: List<DBType>
            get() = extraTypeMap.values.toList()
    }

    /**
     * @class DBInfoExtra
     * @brief 보조 사전 정보 정의 ('A한국어C' 등의 엑스트라 사전 정보를 담고 있는 DT)
     * @property DBType         ///< DT 타입
     * @property DBType         ///< 부모 사전 DT 타입
     * @property ExtraType      ///< 내부 DB ExtraType (보조 사전 내부 DT 종류 구분)
     */
    data class DBInfoExtra(
        override var dbType: DBType, // DT 타입
        var parentDBType: DBType, // 부모 사전 DT 타입
        val extraType: ExtraType, // 보조 사전 종류
    ) : DBInfo(dbType)
}
