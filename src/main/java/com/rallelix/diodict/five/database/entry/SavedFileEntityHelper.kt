/*
 * Keeps a record of downloaded files in one SQLite database, with a table per file kind:
 * dictionary, TTS, lemma and DHWR. Every table shares the file_name key, file_path and size
 * columns, and some add columns of their own. Callers get the one shared helper from getInstance.
 * insertItem and deleteItem pick the table from the entity's subtype or from a FileEntityType, and
 * the getters read names or whole rows back. Both writers call rowExists first, so inserting a
 * name that is already present, or deleting one that is absent, returns false without touching the
 * table.
 */
package com.rallelix.diodict.five.database.entry

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.verify.FileEntityType
import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select

/**
 * Opens the database file named here at schema version 1; the tables are made in onCreate only
 * when that file is first created.
 */
class SavedFileEntityHelper (context : Context) : ManagedSQLiteOpenHelper(context, "DioDict5FilesEntity.db", null, 1){

    companion object{
        /**
         * Kept for the rest of the process once built; getInstance is the only place that sets it.
         */
        private var instance : SavedFileEntityHelper? = null

        /**
         * Synchronized so that two threads calling at once cannot each build a helper; the context
         * comes from DioDictApplication, so callers pass none.
         */
        @Synchronized
        fun getInstance() : SavedFileEntityHelper {
            if(instance == null){
                instance = SavedFileEntityHelper(DioDictApplication.getContext())
            }

            return instance!!
        }
    }

    /**
     * The shared column list is spliced into each table's definition, so all four tables key their
     * rows by file_name, and createTable skips any table that already exists. Language is required
     * in TTS rows but may be null in lemma rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Here you create tables
        val tableFileItems = listOf(
            "file_name" to (TEXT + PRIMARY_KEY + UNIQUE),
            "file_path" to (TEXT + NOT_NULL),
            "size" to (INTEGER + NOT_NULL),
        )

        db.createTable("DictionaryDBInfo", true, *(tableFileItems + listOf(
            "db_version" to (TEXT + NOT_NULL),
            "db_type" to (TEXT + NOT_NULL),
        )).toTypedArray())

        db.createTable("TTSDBInfo", true, *(tableFileItems + listOf(
            "language" to (TEXT + NOT_NULL)
        )).toTypedArray())

        db.createTable("LemmaDBInfo", true, *(tableFileItems + listOf(
            "language" to TEXT
        )).toTypedArray())

        db.createTable("DHWRDBInfo", true, *tableFileItems.toTypedArray())
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Gives the three shared columns as name/value pairs; insertItem appends each table's own
     * columns to this list.
     */
    private fun SavedFileEntity.toContentValues() = listOf(
        "file_name" to fileName,
        "file_path" to filePath,
        "size" to size,
    )

    /**
     * Only the subtype picks the table; for example, a TTSFileEntity with fileName x.tts turns
     * into deleteItem("x.tts", TTS).
     */
    fun deleteItem(entity : SavedFileEntity) : Boolean{
        val fileName : String
        val entityType : FileEntityType
        when(entity){
            is DictFileEntity -> {
                fileName = entity.fileName
                entityType = FileEntityType.DICTIONARY
            }
            is TTSFileEntity -> {
                fileName = entity.fileName
                entityType = FileEntityType.TTS
            }
            is DHWRFileEntity -> {
                fileName = entity.fileName
                entityType = FileEntityType.DHWR
            }
            is LemmaFileEntity -> {
                fileName = entity.fileName
                entityType = FileEntityType.LEMMA
            }
        }

        return deleteItem(fileName, entityType)
    }

    /**
     * Returns false when the chosen table has no row with that name or when Anko throws; otherwise
     * it deletes the row and returns true. The dictionary branch has no return of its own and
     * reaches the final return true.
     */
    fun deleteItem(fileName : String, entityType : FileEntityType): Boolean {
        try {
            when(entityType){
                FileEntityType.DICTIONARY -> {
                    if(rowExists("DictionaryDBInfo", fileName)){
                        // Anko replaces {fileName} in the clause with the value of the matching
                        // named pair.
                        writableDatabase.delete("DictionaryDBInfo", "file_name = {fileName}", "fileName" to fileName)
                    }
                    else{
                        return false
                    }
                }
                FileEntityType.TTS -> {
                    return if(rowExists("TTSDBInfo", fileName)){
                        writableDatabase.delete("TTSDBInfo", "file_name = {fileName}", "fileName" to fileName)
                        true
                    } else{
                        false
                    }
                }
                FileEntityType.LEMMA -> {
                    return if(rowExists("LemmaDBInfo", fileName)){
                        writableDatabase.delete("LemmaDBInfo", "file_name = {fileName}", "fileName" to fileName)
                        true
                    } else{
                        false
                    }
                }
                FileEntityType.DHWR -> {
                    return if(rowExists("DHWRDBInfo", fileName)){
                        writableDatabase.delete("DHWRDBInfo", "file_name = {fileName}", "fileName" to fileName)
                        true
                    } else{
                        false
                    }
                }
            }
        }catch (e : AnkoException){
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Returns false when a row with that file name already exists or when Anko throws, and true
     * after the insert call. A second insert of the same file_name therefore leaves the first row
     * as it was.
     */
    fun insertItem(entity : SavedFileEntity) : Boolean{
        try {
            when(entity){
                is DictFileEntity -> {
                    if(rowExists("DictionaryDBInfo", entity.fileName)){
                        return false
                    }

                    // Dictionary rows add db_version and db_type to the shared columns.
                    writableDatabase.insert("DictionaryDBInfo", *(entity.toContentValues() + listOf(
                        "db_version" to entity.dbVersion,
                        "db_type" to entity.dbType,
                    )).toTypedArray())

                    return true
                }
                is TTSFileEntity -> {
                    if(rowExists("TTSDBInfo", entity.fileName)){
                        return false
                    }

                    writableDatabase.insert("TTSDBInfo", *(entity.toContentValues() + listOf(
                        "language" to entity.language,
                    )).toTypedArray())

                    return true
                }
                is DHWRFileEntity -> {
                    if(rowExists("DHWRDBInfo", entity.fileName)){
                        return false
                    }
                    // DHWR rows have only the shared columns.
                    writableDatabase.insert("DHWRDBInfo", *entity.toContentValues().toTypedArray())
                    return true
                }
                is LemmaFileEntity -> {
                    if(rowExists("LemmaDBInfo", entity.fileName)){
                        return false
                    }
                    writableDatabase.insert("LemmaDBInfo", *(entity.toContentValues() + listOf(
                        "language" to entity.language,
                    )).toTypedArray())
                    return true
                }
            }
        }catch (e : AnkoException){
            e.printStackTrace()
            return false
        }

    }

    /**
     * Checks whether any row has this file_name. An AnkoException is printed and becomes false, so
     * callers cannot tell a failed lookup from an absent row.
     */
    private fun rowExists(tableName : String, fileName: String): Boolean {
        var result = false
        try {
            result = writableDatabase.select(tableName, "file_name")
                .whereSimple("file_name = ?", fileName)
                .exec { count > 0 }
        }catch (e: AnkoException){
            e.printStackTrace()
        }

        return result
    }

    /**
     * Reads only the file_name column, giving one String per row.
     */
    fun getDictionaryFileNames(): List<String>{
        val query = writableDatabase.select("DictionaryDBInfo", "file_name")
            .parseList(classParser<String>())
        return query
    }

    fun getDHWRDictionaryFileNames(): List<String>{
        val query = writableDatabase.select("DHWRDBInfo", "file_name")
            .parseList(classParser<String>())
        return query
    }

    fun getTTSFileNames(): List<String>{
        val query = writableDatabase.select("TTSDBInfo", "file_name")
            .parseList(classParser<String>())
        return query
    }

    fun getLemmaDictionaryFileNames(): List<String>{
        val query = writableDatabase.select("LemmaDBInfo", "file_name")
            .parseList(classParser<String>())
        return query
    }

    /**
     * Returns null when no row has that name. Otherwise it returns the db_version text of the one
     * matching row, which is unique because file_name is the primary key.
     */
    fun getDictionaryDBVersion(fileName: String): String?{
        val query = writableDatabase.select("DictionaryDBInfo", "db_version")
            .whereSimple("file_name = ?", fileName)
            .exec { if(count > 0) parseSingle(classParser<String>()) else null }
        return query
    }

    /**
     * classParser passes these columns by position to a five-parameter constructor, so their order
     * must match DictFileEntity's constructor.
     */
    fun getDictionaryItems(): List<DictFileEntity>{
        val query = writableDatabase.select("DictionaryDBInfo",
            "file_name",
            "file_path",
            "size",
            "db_version",
            "db_type"
        )
            .parseList(classParser<DictFileEntity>())
        return query
    }

    /**
     * Three columns, so DHWRFileEntity needs a constructor that takes file name, path and size in
     * this order.
     */
    fun getDHWRDictionaryItems(): List<DHWRFileEntity>{
        val query = writableDatabase.select("DHWRDBInfo",
            "file_name",
            "file_path",
            "size",
        )
            .parseList(classParser<DHWRFileEntity>())
        return query
    }

    /**
     * The columns follow TTSFileEntity's parameter order: fileName, filePath, size, language.
     */
    fun getTTSItems(): List<TTSFileEntity>{
        val query = writableDatabase.select("TTSDBInfo",
            "file_name",
            "file_path",
            "size",
            "language"
        )
            .parseList(classParser<TTSFileEntity>())
        return query
    }

    /**
     * The language column may hold null here, unlike in the TTS table.
     */
    fun getLemmaDictionaryItems(): List<LemmaFileEntity>{
        val query = writableDatabase.select("LemmaDBInfo",
            "file_name",
            "file_path",
            "size",
            "language"
        )
            .parseList(classParser<LemmaFileEntity>())
        return query
    }

}
