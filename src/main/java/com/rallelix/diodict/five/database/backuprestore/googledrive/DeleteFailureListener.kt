/*
 * Logs a failed Drive delete under the DriveManager tag with only the file id; the exception
 * itself is neither logged nor rethrown.
 */
package com.rallelix.diodict.five.database.backuprestore.googledrive

import com.google.android.gms.tasks.OnFailureListener
import com.rallelix.diodict.five.DioDictApplication

internal class DeleteFailureListener constructor(
    private val id: String
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        DioDictApplication.logE("DriveManager","Delete failed: $id")
    }
}
