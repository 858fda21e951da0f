/*
 * Runs Google Drive requests for the favorites database backup in the appDataFolder space: upload,
 * list, delete and download. Each method wraps a blocking Drive call in Tasks.call on one shared
 * executor. uploadFile and getFileList return their Tasks to the caller. deleteFile and
 * downloadFile attach their own listeners: downloadFile buffers the file in memory and passes the
 * buffer to DownloadSuccessListener, which writes favorite.db, or to DownloadFailureListener,
 * which reports false.
 */
package com.rallelix.diodict.five.database.backuprestore.googledrive

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import com.rallelix.diodict.five.DioDictApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DriveManager constructor(private val driveService: Drive) {

    /**
     * A single thread runs requests one at a time in submission order, so a download queued after
     * an upload starts only once the upload finishes.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun uploadFile(dbFile: File): Task<String> {
        return Tasks.call(
            executor,
            Callable {
                val file = com.google.api.services.drive.model.File()
                    .setName("favorite.db")
                    .setParents(Collections.singletonList("appDataFolder"))
                val content = FileContent("application/x-sqlite3", dbFile)
                // Only the id field is requested, so the returned file carries just its id; a null
                // response becomes an IOException that fails the Task.
                val googleFile = driveService.files().create(file, content).setFields("id").execute()
                    ?: throw IOException("Null result when requesting file creation.")

                googleFile.id

            }
        )
    }

    fun getFileList(): Task<FileList> {
        return Tasks.call(
            executor,
            Callable {
                // Sorted newest first by modifiedTime, so the first entry is the most recently
                // changed file.
                driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setOrderBy("modifiedTime desc")
                    .setFields("nextPageToken, files(id, name, createdTime, modifiedTime)")
                    .execute()

            }
        )
    }

    fun deleteFile(id: String) {
        Tasks.call(
            executor,
            Callable {
                driveService.files().delete(id).execute()
            }
        ).addOnFailureListener(
            DeleteFailureListener(id)
        )
    }

    fun downloadFile(fileId: String, callback: (success: Boolean) -> Unit) {
        val target = DioDictApplication.context.getDatabasePath("favorite.db")
        // The live favorite.db is written only by the success listener once the download finishes
        val outputStream = ByteArrayOutputStream()
        Tasks.call(
            executor,
            Callable {
                driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream)
            }
        )
            .addOnSuccessListener(
                DownloadSuccessListener(
                    outputStream,
                    target,
                    callback
                )
            )
            .addOnFailureListener(
                DownloadFailureListener(callback)
            )
    }

    companion object
}
