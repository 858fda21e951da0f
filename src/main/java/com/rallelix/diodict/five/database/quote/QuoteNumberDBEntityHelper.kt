/*
 * Keeps a chosen quote number in a one-row SQLite table through a lazily created Anko managed
 * helper singleton. The row is always keyed by no = 0. insertQuoteNumber creates it with the
 * current time in milliseconds as text, and both update methods target only that key. They
 * therefore change zero rows until the insert has run once. getQuoteNumberData reads every row
 * into QuoteNumberDBEntity, matching the three selected columns to the constructor in order.
 */
package com.rallelix.diodict.five.database.quote

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.rallelix.diodict.five.DioDictApplication
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class QuoteNumberDBEntityHelper(context: Context) : ManagedSQLiteOpenHelper(context, "quote_number.db", null, 1) {
    companion object {
        private var instance: QuoteNumberDBEntityHelper? = null

        const val QUOTE_COUNT = 3581

        @Synchronized
        fun getInstance(): QuoteNumberDBEntityHelper =
            instance ?: QuoteNumberDBEntityHelper(DioDictApplication.context).also { instance = it }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(
            "quote_number", true,
            "no" to INTEGER + PRIMARY_KEY + UNIQUE,
            "number" to INTEGER + NOT_NULL,
            "time" to TEXT + NOT_NULL
        )
    }

    /**
     * The schema version is 1 and upgrade does nothing, so an existing table keeps its old layout
     * if the version is raised.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    fun getQuoteNumberData(): List<QuoteNumberDBEntity> =
        writableDatabase.select("quote_number", "no", "number", "time").parseList(classParser())

    /**
     * The fixed key 0 makes a second insert collide with the primary key, and
     * SQLiteDatabase.insert then returns -1 instead of adding a row.
     */
    private fun buildValues(quoteNumber: Int): List<Pair<String, Any>> {
        val list = ArrayList<Pair<String, Any>>()
        list.add("no" to 0)
        list.add("number" to quoteNumber)
        list.add("time" to System.currentTimeMillis().toString())
        return list
    }

    fun insertQuoteNumber(quoteNumber: Int): Long =
        writableDatabase.insert("quote_number", *buildValues(quoteNumber).toTypedArray())

    fun updateQuoteNumber(quoteNumber: Int): Int =
        writableDatabase.update("quote_number", "number" to quoteNumber).whereSimple("no = 0").exec()

    /**
     * date is stored as its decimal string, for example 1500 becomes "1500", the same text form
     * insertQuoteNumber writes.
     */
    fun updateQuoteNumberAndDate(quoteNumber: Int, date: Long): Int =
        writableDatabase.update("quote_number", "number" to quoteNumber, "time" to date.toString())
            .whereSimple("no = 0").exec()
}
