/*
 * Writes a downloaded favorites database from an in-memory buffer onto the target file once the
 * download task succeeds, then reports the outcome through the callback. The FavoriteEntityHelper
 * instance is closed before the file is overwritten.
 */
package com.rallelix.diodict.five.database.backuprestore.googledrive

import com.google.android.gms.tasks.OnSuccessListener
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class DownloadSuccessListener constructor(
    private val byteStream: ByteArrayOutputStream,
    private val target: File,
    private val callback: (success: Boolean) -> Unit
) : OnSuccessListener<Unit> {

    override fun onSuccess(result: Unit?) {
        var success = false
        try {
            // If close or the write throws anything but an IOException, finally still reports
            // false and the exception propagates.
            FavoriteEntityHelper.getInstance().close()
            FileOutputStream(target).use { byteStream.writeTo(it) }
            success = true
            DioDictApplication.logE("DriveManager" , "googleDriveRestore completed")

        } catch (e: IOException) {
            e.printStackTrace()

        } finally {
            // Runs from finally, so the callback reports false when the write threw an
            // IOException.
            callback.invoke(success)

            byteStream.close()
        }
    }
}
