// Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which are not served: column types and their
// modifiers as createTable writes them.
package org.jetbrains.anko.db

interface SqlType {
    val name: String

    operator fun plus(m: SqlTypeModifier): SqlType
}

interface SqlTypeModifier {
    val modifier: String
}

private class SqlTypeImpl(override val name: String) : SqlType {
    /**
     * Modifiers join into name here, unlike Anko, which keeps name bare.
     */
    override fun plus(m: SqlTypeModifier): SqlType = SqlTypeImpl("$name ${m.modifier}")
}

private class SqlTypeModifierImpl(override val modifier: String) : SqlTypeModifier

val INTEGER: SqlType = SqlTypeImpl("INTEGER")
val TEXT: SqlType = SqlTypeImpl("TEXT")

val PRIMARY_KEY: SqlTypeModifier = SqlTypeModifierImpl("PRIMARY KEY")
val UNIQUE: SqlTypeModifier = SqlTypeModifierImpl("UNIQUE")
val NOT_NULL: SqlTypeModifier = SqlTypeModifierImpl("NOT NULL")

enum class SqlOrderDirection { ASC, DESC }
