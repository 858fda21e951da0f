/*
 * Result that carries html. html can be reassigned, and data-class equality and hashing also cover
 * html and both button flags.
 */
package com.rallelix.diodict.five.model

import com.rallelix.diodict.common.define.powersearch.DBType

data class SearchResultWithMeaning (
    override val dbType: DBType,
    override val keyword: String,
    override val suid: Int,
    var html: String,
    val availTTSBtn: Boolean,
    val availFavoriteBtn: Boolean
): SearchResult(dbType, keyword, suid) {
}
