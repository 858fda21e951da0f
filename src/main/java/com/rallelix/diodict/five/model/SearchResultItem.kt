/*
 * Minimal result. Data-class equality over all three fields drives the duplicate check in add.
 */
package com.rallelix.diodict.five.model

import com.rallelix.diodict.common.define.powersearch.DBType

data class SearchResultItem (
    override val dbType: DBType,
    override val keyword: String,
    override val suid: Int
): SearchResult(dbType, keyword, suid) {
}
