/*
 * Keeps one row per dictionary in a SQLite table: its in-app id, sort order, checked flag and
 * updatable flag. All access goes through one shared helper built from the application context.
 * Reads return every row as entities. Insert, update and delete each first check whether a row
 * with the id exists, and return false without writing when the check disagrees. Anko errors are
 * printed and turned into false rather than thrown, so a false result can mean either a missing or
 * duplicate row or a database failure.
 */
package com.rallelix.diodict.five.database.managedict

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.five.DioDictApplication

import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

const val TABLE_NAME_DICTIONARY = "ManageDict"

class ManageDictDBHelper(ctx: Context) :
        ManagedSQLiteOpenHelper(ctx, "DictData.db", null, 1) {

    companion object {
        private var instance: ManageDictDBHelper? = null

        /**
         * Synchronized so concurrent first calls build only one helper.
         */
        @Synchronized
        fun getInstance(): ManageDictDBHelper {
            if (instance == null) {
                instance = ManageDictDBHelper(DioDictApplication.context)
            }
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The true flag means creation is skipped when the table already exists, and in_app_id as
        // primary key also makes SQLite reject duplicate ids.
        db.createTable(
                TABLE_NAME_DICTIONARY, true,
                "in_app_id" to TEXT + PRIMARY_KEY + UNIQUE,
                "sort_order" to INTEGER + NOT_NULL,
                "checked" to INTEGER + NOT_NULL,
                "updatable" to INTEGER + NOT_NULL
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    fun getManageDictDB(): List<ManageDictDBEntity> {
        // Columns are listed in constructor order because classParser matches them by position, so
        // sort_order feeds sortOrder.
        return writableDatabase.select(TABLE_NAME_DICTIONARY, "in_app_id", "sort_order", "checked", "updatable")
                .parseList(classParser())
    }

    // Returns whether the table already holds a row with the given in-app id.
    private fun rowExists(tableName: String, inAppId: String): Boolean {
        val check: Boolean
        try {
            check = writableDatabase.select(tableName, "in_app_id")
                    .whereSimple("in_app_id = ?", inAppId)
                    .exec { count > 0 }
        } catch (e: AnkoException) {
            e.printStackTrace()
            // An Anko failure reads as no row, so updateItem and deleteItem return false while
            // insertItem goes on to insert.
            return false
        }
        return check
    }

    fun insertItem(entity: ManageDictDBEntity): Boolean {
        return try {
            // Inserting the same inAppId twice returns true and then false.
            if (rowExists(TABLE_NAME_DICTIONARY, entity.inAppId)) {
                return false
            }
            writableDatabase.insert(
                    TABLE_NAME_DICTIONARY,
                    "in_app_id" to entity.inAppId,
                    "sort_order" to entity.sortOrder,
                    "checked" to entity.isChecked,
                    "updatable" to entity.isUpdatable)
            true
        } catch (e: AnkoException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Writes all four columns from the dictionary entry, in_app_id included, into the row matching
     * its id.
     */
    fun updateItem(entity: DictionaryEntry): Boolean {
        try {
            if (!rowExists(TABLE_NAME_DICTIONARY, entity.mInAppId)) {
                return false
            }
            writableDatabase.update(
                    TABLE_NAME_DICTIONARY,
                    "in_app_id" to entity.mInAppId,
                    "sort_order" to entity.mSortOrder,
                    "checked" to entity.mIsChecked,
                    "updatable" to entity.mIsUpdatable
            )
                    .whereSimple("in_app_id = ?", entity.mInAppId)
                    .exec()
            return true
        } catch (e: AnkoException) {
            e.printStackTrace()
            return false
        }
    }

    fun deleteItem(inAppId: String): Boolean {
        try {
            if (!rowExists(TABLE_NAME_DICTIONARY, inAppId)) {
                return false
            }
            // The {inAppId} placeholder is filled from the named pair, so only this id's row is
            // removed.
            writableDatabase.delete(TABLE_NAME_DICTIONARY, "in_app_id = {inAppId}", "inAppId" to inAppId)
            return true
        } catch (e: AnkoException) {
            e.printStackTrace()
            return false
        }
    }
}
