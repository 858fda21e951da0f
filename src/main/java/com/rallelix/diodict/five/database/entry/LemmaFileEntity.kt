/*
 * Saved-file record adding a nullable language to name, path and size.
 */
package com.rallelix.diodict.five.database.entry

data class LemmaFileEntity(
    override val fileName: String,
    override val filePath: String,
    override val size: Long,
    val language: String?
) : SavedFileEntity(fileName, filePath, size)
