/*
 * Sealed base for favorite records, giving each an id and a text date.
 */
package com.rallelix.diodict.five.database.favorite

sealed class FavoriteEntity(open val id: Int, open var date: String)
