// Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which are not served: only the members this
// project calls, doing the work on Android's own SQLiteDatabase.
package org.jetbrains.anko.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** An SQLiteOpenHelper; subclasses create their tables in onCreate. */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version)
