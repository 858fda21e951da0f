/*
 * Saved-file record that adds mutable dbVersion and dbType to name, path, size.
 */
package com.rallelix.diodict.five.database.entry

data class DictFileEntity(
    override val fileName: String,
    override val filePath: String,
    override val size: Long,

    var dbVersion: String,
    var dbType: String
) : SavedFileEntity(fileName, filePath, size)
