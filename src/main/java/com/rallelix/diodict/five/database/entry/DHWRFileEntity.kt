/*
 * Saved-file record carrying only the shared name, path and size.
 */
package com.rallelix.diodict.five.database.entry

data class DHWRFileEntity(
    override val fileName: String,
    override val filePath: String,
    override val size: Long
) : SavedFileEntity(fileName, filePath, size)
