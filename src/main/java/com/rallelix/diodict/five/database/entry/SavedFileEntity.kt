/*
 * Sealed base of saved-file records, letting when expressions over them be exhaustive.
 */
package com.rallelix.diodict.five.database.entry

sealed class SavedFileEntity(
    open val fileName: String,
    open val filePath: String,
    open val size: Long
)
