// Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which are not served: reading query rows into
// the project's entity classes.
package org.jetbrains.anko.db

import android.database.Cursor
import org.jetbrains.anko.AnkoException
import java.lang.reflect.Constructor

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> getString(it)
    }
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    if (moveToFirst()) {
        do list.add(parser.parseRow(readRow())) while (moveToNext())
    }
    return list
}

/** The row of a query that must answer exactly one. */
fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) throw AnkoException("parseSingle expects one row, the query gave $count")
    moveToFirst()
    return parser.parseRow(readRow())
}

/** A column value as the Java type [type] takes it (SQLite gives integers as Long, text as String). */
private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType ->
        if (value is Number) value.toInt() else value.toString().toInt()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType ->
        if (value is Number) value.toLong() else value.toString().toLong()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType ->
        if (value is Number) value.toDouble() else value.toString().toDouble()
    type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType ->
        if (value is Number) value.toFloat() else value.toString().toFloat()
    type == String::class.java -> value.toString()
    else -> value
}

private val plainTypes = setOf<Class<*>>(String::class.java, Int::class.javaObjectType, Long::class.javaObjectType,
    Double::class.javaObjectType, Float::class.javaObjectType)

/**
 * Builds a [T] from each row: a one-column row of a plain type (String, Int, Long...) is its value; otherwise
 * the columns, in order, are the arguments of T's public constructor taking as many parameters.
 */
fun <T : Any> classParser(clazz: Class<T>): RowParser<T> = object : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        if (columns.size == 1 && clazz in plainTypes) {
            @Suppress("UNCHECKED_CAST")
            return convert(columns[0], clazz) as T
        }
        // Takes the first constructor with that many parameters; Anko, given several usable
        // constructors, wants one marked @ClassParserConstructor.
        @Suppress("UNCHECKED_CAST")
        val constructor = clazz.constructors.firstOrNull { !it.isSynthetic && it.parameterCount == columns.size }
                as Constructor<T>? ?: throw AnkoException(
            "${clazz.name} has no public constructor with ${columns.size} parameters")
        val args = Array(columns.size) { convert(columns[it], constructor.parameterTypes[it]) }
        return constructor.newInstance(*args)
    }
}

inline fun <reified T : Any> classParser(): RowParser<T> = classParser(T::class.java)
