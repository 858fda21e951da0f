/*
 * One quote_number row, which classParser fills positionally from the selected columns.
 */
package com.rallelix.diodict.five.database.quote

data class QuoteNumberDBEntity(val no: Int, val number: Int, val time: String)
