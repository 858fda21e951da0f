/*
 * Holds one TTSDBInfo row: the shared file fields plus a required language.
 */
package com.rallelix.diodict.five.database.entry

data class TTSFileEntity(
    override val fileName: String,
    override val filePath: String,
    override val size: Long,
    val language: String,
) : SavedFileEntity(fileName, filePath, size)
