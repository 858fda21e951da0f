/*
 * Common base for favourite words and folders; sealing keeps conversions exhaustive.
 */
package com.rallelix.diodict.five.model

sealed class FavoriteModel(
    open var id: Int,
    open var date: String,
    open var isEnabled: Boolean,
)
