// Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which are not served: the table, query, write
// and transaction calls this project makes, done on Android's SQLiteDatabase with values bound as parameters.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

private fun quote(name: String) = "`" + name.replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val cols = columns.joinToString(", ") { "${quote(it.first)} ${it.second.name}" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}${quote(tableName)}($cols)")
}

private fun contentValues(values: Array<out Pair<String, Any?>>) = ContentValues().apply {
    // Other value types are stored as their toString(); Anko rejects them with
    // IllegalArgumentException.
    values.forEach { (key, value) ->
        when (value) {
            null -> putNull(key)
            is String -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Short -> put(key, value)
            is Byte -> put(key, value)
            is Boolean -> put(key, value)
            is Double -> put(key, value)
            is Float -> put(key, value)
            is ByteArray -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}

/** Inserts one row; answers its row id, or -1 when the row could not be written (a conflict, say). */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, contentValues(values))

/** Turns each {name} of [whereClause] into a bound parameter taking the value named so in [args]. */
private fun namedWhere(whereClause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    // Values are bound as text parameters, where Anko writes them into the SQL as literals.
    val named = args.toMap()
    val bound = ArrayList<String>()
    val sql = Regex("\\{([^}]+)\\}").replace(whereClause) {
        val name = it.groupValues[1]
        bound.add((named[name] ?: throw IllegalStateException("Can't find a value for the placeholder {$name}")).toString())
        "?"
    }
    return sql to bound.toTypedArray()
}

/** Deletes the rows [whereClause] selects; its {name} placeholders take their values from [args]. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (sql, bound) = namedWhere(whereClause, args)
    return delete(tableName, sql.ifEmpty { null }, bound)
}

/** Runs [code] in one transaction: committed when it returns, rolled back when it throws. */
fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values)

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null
    private val orderBy = ArrayList<String>()
    private var distinct = false

    /** A where clause with ? placeholders, bound to [args] in order. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add("${quote(value)} $direction")
        return this
    }

    fun distinct(): SelectQueryBuilder {
        distinct = true
        return this
    }

    /** Runs the query and hands its cursor to [f]; the cursor is closed afterwards. */
    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(distinct, tableName, columns.map { quote(it) }.toTypedArray(), selection,
            selectionArgs?.let { Array(it.size) { i -> it[i] } }, null, null,
            orderBy.joinToString(", ").ifEmpty { null }, null)
        return cursor.use { it.f() }
    }

    fun <T : Any> parseList(parser: RowParser<T>): List<T> = exec { this.parseList(parser) }
}

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    /** A where clause with ? placeholders, bound to [args] in order. */
    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        selectionArgs = Array(args.size) { args[it] }
        return this
    }

    /** Writes the values into the selected rows (all rows without a where clause); answers how many. */
    fun exec(): Int = db.update(tableName, contentValues(values), selection, selectionArgs)
}
