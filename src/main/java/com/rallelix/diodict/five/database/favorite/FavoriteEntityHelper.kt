/*
 * Stores favorite folders, and the words filed in them, in a local SQLite database through one
 * shared helper instance. Adding, copying and moving first call exists to detect duplicates, then
 * insert or update. The write methods catch Anko errors and report a Result instead of throwing.
 * Words link to folders only through an integer folder_id column, so deleting a folder removes its
 * words first. Folders are capped at 50, and words at 200 per folder, by counting rows before an
 * insert.
 */
package com.rallelix.diodict.five.database.favorite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.rallelix.diodict.five.DioDictApplication
import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.db.INTEGER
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

/**
 * Opens the favorite.db file at schema version 1; callers reach the single instance through
 * getInstance.
 */
class FavoriteEntityHelper(context: Context) : ManagedSQLiteOpenHelper(context, "favorite.db", null, 1) {
  companion object {
    /**
     * Table and column names used by every query here; both tables also share the _id and date
     * columns below.
     */
    internal const val TABLE_FOLDER = "folder"
    internal const val FOLDER_PROP_NAME = "name"

    internal const val TABLE_WORD = "word"
    internal const val WORD_PROP_KEYWORD = "keyword"
    internal const val WORD_PROP_SUID = "suid"
    internal const val WORD_PROP_DB_TYPE = "dbtype"
    internal const val WORD_PROP_FOLDER_ID = "folder_id"

    internal const val PROP_ID = "_id"
    internal const val PROP_DATE = "date"

    private var instance: FavoriteEntityHelper? = null

    @Synchronized
    fun getInstance(): FavoriteEntityHelper {
      if (instance == null) instance = FavoriteEntityHelper(DioDictApplication.context)
      return instance!!
    }
  }

  override fun onCreate(db: SQLiteDatabase?) {
    // Both tables get the same _id and date columns from this list, spread into each createTable
    // call.
    val commonProps = arrayListOf(
            PROP_ID to INTEGER + PRIMARY_KEY + UNIQUE,
            PROP_DATE to TEXT + NOT_NULL
    )

    // The true flag creates the table only if it does not exist yet.
    db?.createTable(
            TABLE_FOLDER, true, *commonProps.toTypedArray(),
            FOLDER_PROP_NAME to TEXT + NOT_NULL
    )
    // Words point at their folder only by folder_id; no foreign key is declared, so removing a
    // folder's words is left to delete.
    db?.createTable(
            TABLE_WORD, true, *commonProps.toTypedArray(),
            WORD_PROP_KEYWORD to TEXT + NOT_NULL,
            WORD_PROP_SUID to INTEGER + NOT_NULL,
            WORD_PROP_DB_TYPE to INTEGER + NOT_NULL,
            WORD_PROP_FOLDER_ID to INTEGER + NOT_NULL
    )
  }

  override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
  }

  /**
   * Turns the shared fields into column pairs: _id from id and date from date.
   */
  private fun entityToPairs(favoriteEntity: FavoriteEntity): MutableList<Pair<String, Any>> {
    val props = mutableListOf<Pair<String, Any>>(
            PROP_ID to favoriteEntity.id,
            PROP_DATE to favoriteEntity.date
    )

    return props
  }

  /**
   * Removes every word row whose folder_id equals the given folder id, returning FAIL instead of
   * throwing on an Anko error.
   */
  private fun deleteWordsByFolder(id: Int): Result {
    return try {
      writableDatabase.delete(
              TABLE_WORD,
              "$WORD_PROP_FOLDER_ID = {folderId}",
              "folderId" to id
      )

      Result.SUCCESS
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      Result.FAIL
    }
  }

  /**
   * Duplicate test used before writes: folders match on name alone, and words on the suid, dbType
   * and folderId triple. Any other subtype, or an Anko error, yields false.
   */
  private fun exists(favoriteEntity: FavoriteEntity): Boolean {
    return try {
      if (favoriteEntity is FavoriteFolderEntity) {
        // Folder names are matched case-insensitively
        val cursor = writableDatabase.rawQuery("select $TABLE_FOLDER.$FOLDER_PROP_NAME from $TABLE_FOLDER where UPPER($TABLE_FOLDER.$FOLDER_PROP_NAME) = UPPER(?)", arrayOf(favoriteEntity.name))
        val count = cursor.count
        cursor.close()

        // One matching row, e.g. "VERBS" against a stored "Verbs", is enough to report a
        // duplicate.
        count != 0
      }
      else if (favoriteEntity is FavoriteWordEntity) {
        // The same word may sit in several folders; only a repeat inside the same folder counts.
        writableDatabase.select(TABLE_WORD, WORD_PROP_SUID, WORD_PROP_DB_TYPE, WORD_PROP_FOLDER_ID)
                .whereSimple("$WORD_PROP_SUID = ? AND $WORD_PROP_DB_TYPE = ? AND $WORD_PROP_FOLDER_ID = ?", favoriteEntity.suid.toString(), favoriteEntity.dbType.toString(), favoriteEntity.folderId.toString())
                .exec { count > 0 }
      }
      else false
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      false
    }
  }

  /**
   * Rewrites the row found by suid, dbType and folderId and stamps it with the current time, so it
   * sorts first in getWordByFolderId.
   */
  private fun updateWord(wordEntity: FavoriteWordEntity): Result {
    return try {
      writableDatabase.update(TABLE_WORD,
              WORD_PROP_KEYWORD to wordEntity.keyword,
              WORD_PROP_SUID to wordEntity.suid,
              WORD_PROP_DB_TYPE to wordEntity.dbType,
              PROP_DATE to System.currentTimeMillis().toString()
      ).whereSimple("$WORD_PROP_SUID = ? AND $WORD_PROP_DB_TYPE = ? AND $WORD_PROP_FOLDER_ID = ?", wordEntity.suid.toString(), wordEntity.dbType.toString(), wordEntity.folderId.toString())

        .exec()
      Result.SUCCESS
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      Result.FAIL
    }
  }

  /**
   * Inserts a new folder or word unless exists finds a duplicate (EXIST) or the limit is reached
   * (MAX_COUNT); the new row's _id is left to SQLite.
   */
  fun add(entity: FavoriteEntity): Result {
    return try {
      if (exists(entity)) Result.EXIST
      else {
        // Dates are epoch milliseconds stored as text, and the DESC orderings in the getters sort
        // on this text.
        val date = System.currentTimeMillis().toString()

        when (entity) {
          is FavoriteFolderEntity -> {
            // Example: with 50 folders already saved, a 51st returns MAX_COUNT; the count comes
            // from reading every folder.
            if (getAllFolder().size == 50) Result.MAX_COUNT
            else {
              writableDatabase.insert(TABLE_FOLDER,
                      FOLDER_PROP_NAME to entity.name,
                      PROP_DATE to date
              )

              Result.SUCCESS
            }
          }
          is FavoriteWordEntity -> {
            // The 200-word limit is per folder: a folder holding 200 words refuses more, while
            // other folders still accept them.
            if (getWordByFolderId(entity.folderId).size == 200) Result.MAX_COUNT
            else {
              writableDatabase.insert(TABLE_WORD,
                      WORD_PROP_KEYWORD to entity.keyword,
                      WORD_PROP_SUID to entity.suid,
                      WORD_PROP_DB_TYPE to entity.dbType,
                      WORD_PROP_FOLDER_ID to entity.folderId,
                      PROP_DATE to date
              )

              Result.SUCCESS
            }
          }
          else -> Result.FAIL
        }
      }
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      Result.FAIL
    }
  }

  /**
   * Places each word into folderId, refreshing rows already there through updateWord and inserting
   * the rest; the caller's entities keep the new folderId afterwards.
   */
  fun copy(words: List<FavoriteWordEntity>, folderId: Int): Result {
    return try {
      words.forEach {
        // folderId must be set before exists so the duplicate check looks in the target folder.
        it.folderId = folderId

        if (exists(it)) updateWord(it)
        else {
          writableDatabase.insert(TABLE_WORD,
                  WORD_PROP_KEYWORD to it.keyword,
                  WORD_PROP_SUID to it.suid,
                  WORD_PROP_DB_TYPE to it.dbType,
                  WORD_PROP_FOLDER_ID to folderId,
                  PROP_DATE to System.currentTimeMillis().toString()
          )
        }
      }

      Result.SUCCESS
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      Result.FAIL
    }
  }

  /**
   * Counts by loading the full lists, so the cost grows with the number of rows.
   */
  fun getFolderCount(): Int = getAllFolder().size

  fun getWordCountInFolder(folderId: Int): Int = getWordByFolderId(folderId).size

  /**
   * True if the word is saved in any folder, since folder_id is not part of the filter.
   */
  fun isWordAdded(suid: Int, dbType: Int): Boolean {
    return writableDatabase.select(TABLE_WORD, WORD_PROP_KEYWORD, WORD_PROP_SUID, WORD_PROP_DB_TYPE, WORD_PROP_FOLDER_ID)
            .whereSimple("$WORD_PROP_SUID = ? AND $WORD_PROP_DB_TYPE = ?", suid.toString(), dbType.toString())
            .exec { count > 0 }
  }

  /**
   * Deleting a folder first clears that folder's words, then removes the folder row; a word is
   * removed by its own row alone.
   */
  fun delete(entity: FavoriteEntity): Result {
    return try {
      val table = when (entity) {
        is FavoriteFolderEntity -> {
          deleteWordsByFolder(entity.id)
          TABLE_FOLDER
        }

        else -> TABLE_WORD
      }

      // Both branches delete by _id, using the entity's id.
      writableDatabase.delete(table,
              "$PROP_ID = {id}",
              "id" to entity.id
      )

      Result.SUCCESS
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      Result.FAIL
    }
  }

  /**
   * Deletes each word inside one transaction; each delete call catches its own Anko errors and
   * returns a Result that is not read here.
   */
  fun deleteWords(words: List<FavoriteWordEntity>): Result {
    return try {
      writableDatabase.transaction {
        words.forEach {
          delete(it)
        }
      }

      Result.SUCCESS
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      Result.FAIL
    }
  }

  /**
   * Renames the folder with old.id. Returns FAIL if old's name is absent and EXIST if new's name
   * is taken; since names compare case-insensitively, changing only the case, e.g. "verbs" to
   * "Verbs", returns EXIST.
   */
  fun updateFolderName(old: FavoriteFolderEntity, new: FavoriteFolderEntity): Result {
    return if (!exists(old)) Result.FAIL
    else if (exists(new)) Result.EXIST
    else {
      try {
        writableDatabase.update(TABLE_FOLDER, *entityToPairs(new).toTypedArray(),
                FOLDER_PROP_NAME to new.name,
                PROP_DATE to new.date
        ).whereSimple("$PROP_ID = ?", old.id.toString())
                .exec()

        Result.SUCCESS
      }
      catch (e: AnkoException) {
        e.printStackTrace()

        Result.FAIL
      }
    }
  }

  /**
   * Exact, case-sensitive name match under SQLite's default comparison, unlike the
   * case-insensitive test in exists. classParser builds each FavoriteFolderEntity from the columns
   * in select order.
   */
  fun getFolderByName(name: String): List<FavoriteFolderEntity> {
    return writableDatabase.select(TABLE_FOLDER, PROP_ID, FOLDER_PROP_NAME, PROP_DATE)
            .whereSimple("$FOLDER_PROP_NAME = ?", name)
            .parseList(classParser())
  }

  /**
   * Moves words to folderId in one transaction: each is upserted into the target as in copy, then,
   * when the folder changed, the row with the entity's id is deleted.
   */
  fun move(words: List<FavoriteWordEntity>, folderId: Int): Result {
    return try {
      writableDatabase.transaction {
        words.forEach {
          // Compared before folderId is overwritten on the next line; a move into the same folder
          // only refreshes the row.
          val sameFolder = it.folderId == folderId
          it.folderId = folderId
          if (exists(it)) updateWord(it)
          else
            writableDatabase.insert(TABLE_WORD,
                    WORD_PROP_KEYWORD to it.keyword,
                    WORD_PROP_SUID to it.suid,
                    WORD_PROP_DB_TYPE to it.dbType,
                    WORD_PROP_FOLDER_ID to folderId,
                    PROP_DATE to System.currentTimeMillis().toString()
            )

          if (!sameFolder) delete(it)
        }
      }

      Result.SUCCESS
    }
    catch (e: AnkoException) {
      e.printStackTrace()

      Result.FAIL
    }
  }

  /**
   * Newest folders first, ordered by the text date.
   */
  fun getAllFolder(): List<FavoriteFolderEntity> {
    return writableDatabase.select(TABLE_FOLDER, PROP_ID, FOLDER_PROP_NAME, PROP_DATE)
            .orderBy(PROP_DATE, SqlOrderDirection.DESC)
            .parseList(classParser())
  }

  /**
   * distinct collapses a word saved in several folders into one entry; e.g. the same keyword, suid
   * and dbType in three folders yields one FavoriteAllWordEntity.
   */
  fun getAllWord(): List<FavoriteAllWordEntity> {
    return writableDatabase.select(TABLE_WORD, WORD_PROP_KEYWORD, WORD_PROP_SUID, WORD_PROP_DB_TYPE)
            .distinct()
            .parseList(classParser())
  }

  /**
   * Words of one folder, newest first; add uses the size of this list for the 200-word limit.
   */
  fun getWordByFolderId(folderId: Int): List<FavoriteWordEntity> {
    return writableDatabase.select(TABLE_WORD, PROP_ID, WORD_PROP_KEYWORD, WORD_PROP_SUID, WORD_PROP_DB_TYPE, WORD_PROP_FOLDER_ID, PROP_DATE)
            .whereSimple("$WORD_PROP_FOLDER_ID = ?", folderId.toString())
            .orderBy(PROP_DATE, SqlOrderDirection.DESC)
            .parseList(classParser())
  }
}
