/*
 * One recent search: the entered text and its date text.
 */
package com.rallelix.diodict.five.database.recently

data class RecentlyEntity(var inputText: String, var date: String)
