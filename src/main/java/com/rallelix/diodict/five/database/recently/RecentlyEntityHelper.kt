/*
 * Stores recent search inputs in a SQLite table keyed by the input text, through a lazily created
 * Anko helper singleton. Every write first calls isExistItem to choose its path. insert adds only
 * new texts, update rewrites the date only for existing ones, and the delete methods remove a text
 * if it is present. Each method catches AnkoException, prints it and reports false, while other
 * exceptions propagate. getRecentlySearchWord returns rows by date text descending, and deleteAll
 * uses it to find what to remove.
 */
package com.rallelix.diodict.five.database.recently

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.rallelix.diodict.five.DioDictApplication
import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update

class RecentlyEntityHelper(ctx: Context) : ManagedSQLiteOpenHelper(ctx, "DioDict5Recently.db", null, 1) {
    companion object {
        private var instance: RecentlyEntityHelper? = null

        @Synchronized
        fun getInstance(): RecentlyEntityHelper =
            instance ?: RecentlyEntityHelper(DioDictApplication.context).also { instance = it }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.createTable(
            "Recently", true,
            "input_text" to TEXT + PRIMARY_KEY + UNIQUE + NOT_NULL,
            "date" to TEXT + NOT_NULL
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    fun getRecentlySearchWord(): List<RecentlyEntity> {
        // date is a text column, so the order is by string comparison; "9" sorts before "10" in
        // DESC, so dates order correctly only in a fixed-width form.
        return writableDatabase.select("Recently", "input_text", "date").orderBy("date", SqlOrderDirection.DESC)
            .parseList(classParser())
    }

    /**
     * Returns true both when a row was removed and when no row matched; {inputText} is replaced by
     * the escaped value from the named pair.
     */
    fun delete(entity: RecentlyEntity): Boolean {
        try {
            if (isExistItem(entity.inputText)) {
                writableDatabase.delete("Recently", "input_text = {inputText}", "inputText" to entity.inputText)
            }
            return true
        } catch (e: AnkoException) {
            e.printStackTrace()
        }
        return false
    }

    fun delete(inputText: String): Boolean {
        try {
            if (isExistItem(inputText)) {
                writableDatabase.delete("Recently", "input_text = {inputText}", "inputText" to inputText)
            }
            return true
        } catch (e: AnkoException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Deletes row by row inside one transaction, so an exception mid-way rolls back every delete;
     * an already empty table gives false.
     */
    fun deleteAll(): Boolean {
        try {
            val recentlySearchWords = getRecentlySearchWord()
            if (recentlySearchWords.isNotEmpty()) {
                writableDatabase.transaction {
                    recentlySearchWords.forEach {
                        writableDatabase.delete(
                            "Recently",
                            "input_text = {inputText}",
                            "inputText" to
                                    it.inputText
                        )
                    }
                }
                return true
            }
        } catch (e: AnkoException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The text is bound as a ? argument, any positive row count means the key exists, and an
     * AnkoException leaves the result false.
     */
    fun isExistItem(text: String): Boolean {
        var result = false
        try {
            result = writableDatabase.select("Recently", "input_text").whereSimple("input_text = ?", text)
                .exec { count > 0 }
        } catch (e: AnkoException) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns false when the text is absent, so new texts must go through insert first; the
     * updated row count is not returned.
     */
    fun update(entity: RecentlyEntity): Boolean {
        try {
            if (isExistItem(entity.inputText)) {
                writableDatabase.update("Recently", "date" to entity.date).whereSimple(
                    "input_text = ?",
                    entity.inputText
                ).exec()
                return true
            }
        } catch (e: AnkoException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * An existing text returns false and keeps its old date; true means the existence check passed
     * and the insert call was made.
     */
    fun insert(entity: RecentlyEntity): Boolean {
        try {
            if (!isExistItem(entity.inputText)) {
                writableDatabase.insert("Recently", "input_text" to entity.inputText, "date" to entity.date)
                return true
            }
        } catch (e: AnkoException) {
            e.printStackTrace()
        }
        return false
    }
}
