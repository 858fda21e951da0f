/*
 * Reads one quote row by its number from a SQLite file in the dictionary database folder and
 * returns its four text fields as a string map. The helper is a lazily created singleton on the
 * application context. Each getQuote call opens the file, runs one query, copies the first
 * matching row and closes the database. Callers get an empty map when no row matches or an early
 * step throws.
 */
package com.rallelix.diodict.five.database.quote

import android.annotation.SuppressLint
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.DioDictApplication
import java.util.HashMap

class QuoteDBHelper(context: Context) {
    /**
     * The constant order matches the SELECT column order, so each ordinal serves as the cursor
     * column index; reordering the constants changes which field is read.
     */
    enum class DBColumn {
        QUOTE,
        QUOTE_KO,
        AUTHOR,
        AUTHOR_KO
    }

    companion object {
        private var instance: QuoteDBHelper? = null

        @Synchronized
        fun getInstance(): QuoteDBHelper = instance ?: QuoteDBHelper(DioDictApplication.context).also { instance = it }
    }

    @SuppressLint("Recycle")
    fun getQuote(quoteNumber: Int): HashMap<String, String> {
        val result = HashMap<String, String>()
        var db: SQLiteDatabase? = null
        try {
            db = SQLiteDatabase.openOrCreateDatabase(DictSettings.getDBFullPath() + "quote_encrypted.db", null)
            val sql = "SELECT quote, quote_ko, author, author_ko FROM quote WHERE no = $quoteNumber"
            val cursor = db.rawQuery(sql, null)
            // Only the first row is copied, and no match leaves the map empty.
            if (cursor.moveToNext()) {
                cursor.getString(QuoteDBHelper.DBColumn.QUOTE.ordinal).let { result["quote"] = it }
                cursor.getString(QuoteDBHelper.DBColumn.QUOTE_KO.ordinal).let { result["quote_ko"] = it }
                cursor.getString(QuoteDBHelper.DBColumn.AUTHOR.ordinal).let { result["author"] = it }
                cursor.getString(QuoteDBHelper.DBColumn.AUTHOR_KO.ordinal).let { result["author_ko"] = it }
            }
            db.close()
        } catch (e: Exception) {
            db?.close()
        }
        return result
    }
}
