package com.rallelix.diodict.five.database.backuprestore.googledrive

import com.google.android.gms.tasks.OnFailureListener
import com.rallelix.diodict.five.DioDictApplication

internal class DownloadFailureListener constructor(
    private val callback: (success: Boolean) -> Unit
) : OnFailureListener {

    /**
     * The callback runs before logging. The favorites database file is left untouched.
     */
    override fun onFailure(exception: Exception) {
        callback.invoke(false)

        DioDictApplication.logE("DriveManager","googleDriveRestore fails $exception")
    }
}
