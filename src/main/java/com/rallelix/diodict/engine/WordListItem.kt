/*
 * A word-list entry: keyword, suid and source DB.
 */
package com.rallelix.diodict.engine

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.engine.utils.StringConvert

/**
 * The ByteArray constructor decodes the raw keyword through StringConvert.convertByteToString
 * before it delegates here.
 */
data class WordListItem(val keyword: String, val suid: Int, val dbType: DBType) {
    // 생성자 오버로딩을 위한 보조 생성자
    constructor(wordData: ByteArray, suid: Int, fileType: DBType) : this(
        StringConvert.convertByteToString(wordData, true),
        suid,
        fileType
    )
}
