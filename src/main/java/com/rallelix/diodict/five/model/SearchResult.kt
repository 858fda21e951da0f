/*
 * Sealed base for search results; subclasses override dbType, keyword and suid.
 */
package com.rallelix.diodict.five.model

import com.rallelix.diodict.common.define.powersearch.DBType

import java.io.Serializable

sealed class SearchResult(
    open val dbType: DBType,
    open val keyword: String,
    open val suid: Int
): Serializable {
}
