/*
 * Holds a favorite word's keyword, suid and dbType, without folder or date.
 */
package com.rallelix.diodict.five.database.favorite

data class FavoriteAllWordEntity(
        var keyword: String,
        var suid: Int,
        var dbType: Int
)
