/*
 * Backs up and restores two database files, favorite.db and DioDict5FilesEntity.db, by copying
 * them between the app's database directory and the folder from DictSettings.getDatabasePath().
 * BackupRestore holds a progress dialog, a databasePath field and an optional callback, and all of
 * them are shared by the AsyncTasks nested in its companion object. Each public execute method
 * starts one task. The task shows the dialog in onPreExecute, checks storage and copies the file
 * with copyFile in doInBackground, then dismisses the dialog and shows a toast in onPostExecute.
 * The callback is called only on success. Favorite restore first asks for confirmation in a popup
 * showing the backup's modification time, and that popup's right button starts the restore task.
 */
package com.rallelix.diodict.five.database.backuprestore.sdcard

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Log
import android.widget.Toast
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The ProgressDialog is built from context when this object is constructed, so every task started
 * from one BackupRestore shows and dismisses that same dialog instance.
 */
class BackupRestore(private var context: Context) {
    /**
     * This is shared by all four tasks. When two tasks overlap, whichever finishes first dismisses
     * the dialog for both.
     */
    private val progressDialog = ProgressDialog(context)
    /**
     * Absolute path of the live database file the running task copies. Each task sets it from
     * getDatabasePath on its background thread before reading it, and it keeps the previous task's
     * value if that step is skipped.
     */
    private var databasePath: String? = null

    /**
     * Stays null until setCallback is called. While it is null, results appear only as toasts and
     * log lines.
     */
    private var callback: BackupDatabaseCallback? = null

    /**
     * Rebuilt on every restoreExecute. The isInitialized guards let dismiss and the click handlers
     * run safely before the first build.
     */
    private lateinit var allowLocalRestorePopup: MessagePopup

    /**
     * The skeleton asks for year, full month name, day and 12-hour time with seconds and AM/PM.
     * Android reorders and punctuates those fields for the locale, so the returned pattern differs
     * between locales.
     */
    private fun getDateTimePattern(locale: Locale): String {
        return DateFormat.getBestDateTimePattern(locale, "yyyyMMMMdd hh:mm:ss aa")
    }

    /**
     * Formats epoch milliseconds, here a file's last-modified time, using the device's current
     * default locale.
     */
    private fun formatModifiedTime(time: Long): String {
        val locale = Locale.getDefault()
        return formatDate(locale, time)
    }

    /**
     * A new SimpleDateFormat is created on each call, so no formatter state is shared between
     * calls.
     */
    private fun formatDate(locale: Locale, time: Long): String {
        val format = SimpleDateFormat(getDateTimePattern(locale), locale)
        return format.format(Date(time))
    }

    /**
     * Dismisses any earlier popup before replacing the field, so repeated restoreExecute calls do
     * not leave an older popup on screen with no reference to it.
     */
    private fun createAllowLocalRestorePopup() {
        if (::allowLocalRestorePopup.isInitialized)
            allowLocalRestorePopup.dismiss()
        allowLocalRestorePopup = MessagePopup.Builder(context)
            .popupType(PopupType.TEXT_MULTI) // 팝업 타입 설정
            .popupButtonType(PopupButtonType.TWO_BUTTONS) // 버튼 개수 설정
            .buttonClickListener(allowLocalRestoreClickListener)
            .leftButton(R.string.cancel)
            .rightButton(R.string.setting_data_manage_restore)
            .build()

        // The lambda reads the field when the dismiss happens, so after a rebuild it dismisses the
        // newest popup rather than the one it was attached to.
        allowLocalRestorePopup.setOnDismissListener { dialogInterface: DialogInterface? ->
            if (::allowLocalRestorePopup.isInitialized)
                allowLocalRestorePopup.dismiss()
        }
    }

    /**
     * This property is initialized at construction, before restoreExecute can call
     * createAllowLocalRestorePopup, so the builder always receives a non-null listener.
     */
    private val allowLocalRestoreClickListener: BaseBottomPopup.OnButtonClickListener =
        object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            if (::allowLocalRestorePopup.isInitialized)
                allowLocalRestorePopup.dismiss()
        }

        // Passes this@BackupRestore, so the restore task shares this object's progress dialog,
        // databasePath and callback.
        override fun onRightClick() {
            if (::allowLocalRestorePopup.isInitialized)
                allowLocalRestorePopup.dismiss()
            RestoreDatabaseFileTask(this@BackupRestore).execute()
        }
    }

    /**
     * Precondition: createAllowLocalRestorePopup must have run first, otherwise reading the
     * lateinit field throws UninitializedPropertyAccessException. restoreExecute keeps that order.
     */
    private fun showAllowLocalRestorePopup(title: String, subTitle: String) {
        allowLocalRestorePopup.setFirstMessage(title)
        allowLocalRestorePopup.setSecondMessage(subTitle)
        allowLocalRestorePopup.show()
    }

    /**
     * An AsyncTask instance can execute only once, so each call creates a new task. The result
     * arrives later on the main thread through onPostExecute.
     */
    fun backupExecute() {
        val task = BackupDatabaseFileTask(this)
        task.execute()
    }

    /**
     * Unlike backupExecute, this backup does not check the favorite folder count, and the only
     * failure it shows as a toast is unmounted storage.
     */
    fun backupDioDictEntityExecute() {
        val task = BackupDioDictEntityDatabaseFileTask(this)
        task.execute()
    }

    /**
     * Does not check that the backup exists before asking. File.lastModified returns 0 for a
     * missing file, so the popup then shows the epoch start in local time. The task itself later
     * returns false when the file is absent.
     */
    fun restoreExecute() {
        val file = File(DictSettings.getDatabasePath(), FAVORITE_DATABASE_NAME)
        val modifiedTime = file.lastModified()
        val timeString = formatModifiedTime(modifiedTime)
        val message = context.getString(R.string.setting_data_restore_popup_message)
        createAllowLocalRestorePopup()
        showAllowLocalRestorePopup(message, timeString)
    }

    /**
     * Starts at once, with no confirmation popup, unlike restoreExecute.
     */
    fun restoreDioDictEntityExecute() {
        val task = RestoreDioDictEntityDatabaseFileTask(this)
        task.execute()
    }

    fun setCallback(callback: BackupDatabaseCallback) {
        this.callback = callback
    }

    /**
     * True only when both the backup folder and favorite.db inside it exist. The directory test
     * just short-circuits, because exists() on the file would also be false if the folder were
     * missing.
     */
    fun isExistBackupFile(): Boolean {
        val dir = File(DictSettings.getDatabasePath())
        return if (dir.exists()) {
            val file = File(DictSettings.getDatabasePath(), FAVORITE_DATABASE_NAME)
            file.exists()
        } else {
            false
        }
    }

    /**
     * Same check as isExistBackupFile, but for DioDict5FilesEntity.db.
     */
    fun isExistDioDictEntityBackupFile(): Boolean {
        val dir = File(DictSettings.getDatabasePath())
        return if (dir.exists()) {
            val file = File(DictSettings.getDatabasePath(), DIODICT_ENTITY_DATABASE_NAME)
            file.exists()
        } else {
            false
        }
    }

    /**
     * Closes only the confirmation popup. The progress dialog is left to the running task's
     * onPostExecute. Before the first restoreExecute this does nothing.
     */
    fun dismiss() {
        if (::allowLocalRestorePopup.isInitialized)
            allowLocalRestorePopup.dismiss()
    }

    companion object {

        /**
         * The same name is used for the live file from getDatabasePath and for the backup file, so
         * the backup copy always has the live file's name.
         */
        const val FAVORITE_DATABASE_NAME = "favorite.db"
        const val DIODICT_ENTITY_DATABASE_NAME = "DioDict5FilesEntity.db"

        /**
         * Copies the whole of src into dst with one FileChannel.transferTo call, starting at
         * position 0 and requesting src's full size. Opening dst with FileOutputStream truncates
         * it. Both channels and both streams are closed in the finally block even when the
         * transfer throws.
         */
        @Throws(IOException::class)
        fun copyFile(src: File, dst: File) {
            val inputStream = FileInputStream(src)
            val outputStream = FileOutputStream(dst)

            val inChannel = inputStream.channel
            val outChannel = outputStream.channel
            try {
                inChannel.transferTo(0, inChannel.size(), outChannel)
            } finally {
                inChannel.close()
                outChannel?.close()
                inputStream.close()
                outputStream.close()
            }
        }

        /**
         * Copies the favorite database from app storage into DictSettings.getDatabasePath(). The result
         * is true only when the copy finished without an IOException.
         */
        internal class BackupDatabaseFileTask(private val backupRestore: BackupRestore) :
            AsyncTask<String?, Void?, Boolean>() {
            /**
             * Failure text for the toast in onPostExecute. doInBackground writes it, and
             * onPostExecute reads it after the background step has finished.
             */
            private var msg = ""

            /**
             * Runs on the main thread before doInBackground. The dialog cannot be cancelled, so
             * the user cannot dismiss it while the copy is running.
             */
            override fun onPreExecute() {
                val dialog = backupRestore.progressDialog
                dialog.setMessage(backupRestore.context.getString(R.string.setting_data_backup_progress))
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }

            override fun doInBackground(vararg params: String?): Boolean {
                val startTime = System.currentTimeMillis()

                // Set first so that every early return which does not choose a more specific
                // message reports the generic backup failure, including mkdirs, createNewFile and
                // delete failures.
                msg = backupRestore.context.getString(R.string.setting_data_failure_backup)

                // Only MEDIA_MOUNTED passes. A read-only mount reports a different state string,
                // so it also ends the backup here.
                val isSDPresent = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                if (!isSDPresent) {
                    msg = backupRestore.context.getString(R.string.setting_data_media_unmount)
                    return false
                }

                // With zero folders there is nothing to back up, so the task fails with its own
                // message. The <= test also covers a negative count.
                val favoriteFolderCount = FavoriteEntityHelper.getInstance().getFolderCount()
                if (favoriteFolderCount <= 0) {
                    msg = backupRestore.context.getString(R.string.setting_data_none_backup)
                    return false
                }

                // Used only as a gate. The actual source path comes from the application context's
                // getDatabasePath.
                val dir = Environment.getDataDirectory()
                if (dir.path.isNotEmpty()) {
                    val file: File = DioDictApplication.getContext().getDatabasePath(FAVORITE_DATABASE_NAME)
                    backupRestore.databasePath = file.absolutePath
                }

                val favoriteDbSrc = File(backupRestore.databasePath)
                val folder = File(DictSettings.getDatabasePath())
                if (!folder.exists()) {
                    // mkdirs also creates any missing parent folders, and it returns false when
                    // the folder still cannot be made.
                    if (!folder.mkdirs())
                        return false
                }

                val favoriteDbDst = File(folder, favoriteDbSrc.name)

                try {
                    // An existing backup is deleted and recreated empty before the copy. If delete
                    // fails, the old backup stays untouched and the task returns false.
                    if (!favoriteDbDst.exists()) {
                        if (!favoriteDbDst.createNewFile())
                            return false
                    } else {
                        if (!favoriteDbDst.delete())
                            return false

                        if (!favoriteDbDst.createNewFile())
                            return false
                    }

                    // Closes the favorite helper before the file is read, so the copy is not taken
                    // while the helper has it open.
                    FavoriteEntityHelper.getInstance().close()
                    copyFile(favoriteDbSrc, favoriteDbDst)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Elapsed time is logged only on the IOException path. Successful runs log
                    // only the result in onPostExecute.
                    val splitTime = System.currentTimeMillis() - startTime
                    Log.i(
                        "BackupRestore.class",
                        "data backup spending time : $splitTime"
                    )
                    return false
                }

                return true
            }

            /**
             * Runs on the main thread. It dismisses the dialog if it is still showing, then toasts
             * either the success string or msg.
             */
            override fun onPostExecute(result: Boolean) {
                val dialog = backupRestore.progressDialog
                if (dialog.isShowing)
                    dialog.dismiss()

                var message: String
                if (result) {
                    message = "Export successful!"
                    Toast.makeText(
                        backupRestore.context,
                        backupRestore.context.getString(R.string.setting_data_success_backup),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    message = "Export failed"
                    Toast.makeText(backupRestore.context, msg, Toast.LENGTH_SHORT).show()
                }

                Log.i("BackupRestore.class", message)

                // afterBackup is only ever called with true. Failures reach the user through the
                // toast, not through the callback.
                if (result)
                    backupRestore.callback?.afterBackup(result)
            }
        }

        /**
         * Backs up DioDict5FilesEntity.db in the same steps as the favorite backup. It has no msg
         * field, so mkdirs, file-creation and IOException failures produce only an "Export failed"
         * log line, with no toast.
         */
        internal class BackupDioDictEntityDatabaseFileTask(private val backupRestore: BackupRestore) :
            AsyncTask<String?, Void?, Boolean>() {

            override fun onPreExecute() {
                val dialog = backupRestore.progressDialog
                dialog.setMessage(backupRestore.context.getString(R.string.setting_data_backup_progress))
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }

            override fun doInBackground(vararg params: String?): Boolean {
                val startTime = System.currentTimeMillis()

                val isSDPresent = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                // Unlike the favorite task, this one handles unmounted storage in the else branch
                // below.
                if (isSDPresent) {
                    val dir = Environment.getDataDirectory()
                    if (dir.path.isNotEmpty()) {
                        val file: File = DioDictApplication.getContext().getDatabasePath(DIODICT_ENTITY_DATABASE_NAME)
                        backupRestore.databasePath = file.absolutePath
                    }

                    val diodictEntityDb = File(backupRestore.databasePath)
                    val folder = File(DictSettings.getDatabasePath())
                    if (!folder.exists()) {
                        if (!folder.mkdirs())
                            return false
                    }

                    val dst = File(folder, diodictEntityDb.name)

                    try {
                        if (!dst.exists()) {
                            if (!dst.createNewFile())
                                return false
                        } else {
                            // If the old backup cannot be deleted, it is left in place and the
                            // task fails before any copy starts.
                            if (dst.delete()) {
                                if (!dst.createNewFile())
                                    return false
                            } else {
                                return false
                            }
                        }

                        // Closes the saved-file helper, the owner of this database, before its
                        // file is copied.
                        SavedFileEntityHelper.getInstance().close()
                        copyFile(diodictEntityDb, dst)
                        return true
                    } catch (e: IOException) {
                        e.printStackTrace()
                        val splitTime = System.currentTimeMillis() - startTime
                        Log.i("BackupRestore.class", "data backup spending time : $splitTime")
                        return false
                    }
                } else {
                    // Toasts must be shown from the main thread
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(backupRestore.context, backupRestore.context.getString(R.string.setting_data_media_unmount), Toast.LENGTH_SHORT).show()
                    }
                    return false
                }
            }

            /**
             * On failure no toast is shown here. The only failure toast is the one for unmounted
             * storage, posted from doInBackground.
             */
            override fun onPostExecute(result: Boolean) {
                val dialog = backupRestore.progressDialog
                if (dialog.isShowing)
                    dialog.dismiss()

                val message: String = if (result) {
                    Toast.makeText(backupRestore.context, backupRestore.context.getString(R.string.setting_data_success_backup), Toast.LENGTH_SHORT).show()
                    "Export successful!"
                } else {
                    "Export failed"
                }

                Log.i("BackupRestore.class", message)

                if (result)
                    backupRestore.callback?.afterBackup(result)
            }
        }

        /**
         * Replaces the live favorite database with the copy kept in DictSettings.getDatabasePath().
         */
        internal class RestoreDatabaseFileTask(private val backupRestore: BackupRestore) :
            AsyncTask<String?, Void?, Boolean>() {
            /**
             * Holds the generic restore-failure text, or the unmounted-storage text. onPostExecute
             * toasts it when the restore fails.
             */
            private var msg = ""

            override fun onPreExecute() {
                val dialog = backupRestore.progressDialog
                dialog.setMessage(backupRestore.context.getString(R.string.setting_data_restore_progress))
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }

            /**
             * Restore runs the backup steps in reverse. The live database file is deleted and
             * recreated empty, then the backup file in DictSettings.getDatabasePath() is copied over
             * it.
             */
            override fun doInBackground(vararg params: String?): Boolean {
                val startTime = System.currentTimeMillis()

                // This generic failure text covers a missing backup folder, a missing backup file,
                // file-operation failures and IOException.
                msg = backupRestore.context.getString(R.string.setting_data_failure_restore)

                val isSDPresent = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                if (isSDPresent) {
                    val dir = Environment.getDataDirectory()

                    if (dir.path.isNotEmpty()) {
                        val file: File = DioDictApplication.getContext().getDatabasePath(FAVORITE_DATABASE_NAME)
                        backupRestore.databasePath = file.absolutePath
                    }

                    // The backup folder and the backup file are both checked before the live
                    // database is touched, so these early returns leave the live file as it was.
                    val folder = File(DictSettings.getDatabasePath())
                    if (!folder.exists()) {
                        return false
                    }

                    val diodictDbFile = File(backupRestore.databasePath)
                    val backupDbFile = File(folder, diodictDbFile.name)
                    if (!backupDbFile.exists()) {
                        return false
                    }

                    try {
                        // The backup file is opened only inside copyFile, after the live file has
                        // already been deleted and recreated empty.
                        if (!diodictDbFile.exists()) {
                            if (!diodictDbFile.createNewFile())
                                return false
                        } else {
                            if (!diodictDbFile.delete())
                                return false

                            if (!diodictDbFile.createNewFile())
                                return false
                        }

                        // The helper is closed after the live file has been recreated and before
                        // the backup is copied into it.
                        FavoriteEntityHelper.getInstance().close()
                        // A backup file that cannot be opened raises FileNotFoundException, which is an
                        // IOException, so it is caught below and reported as a failed restore.
                        copyFile(backupDbFile, diodictDbFile)
                        return true
                    } catch (e: IOException) {
                        e.printStackTrace()
                        val splitTime = System.currentTimeMillis() - startTime
                        Log.i(
                            "BackupRestore.class",
                            "data restore spending time : $splitTime"
                        )
                        return false
                    }
                } else {
                    // Unmounted storage gets its own message. It is set here, in the background
                    // thread, and shown in onPostExecute.
                    msg = backupRestore.context.getString(R.string.setting_data_media_unmount)
                    return false
                }
            }

            /**
             * afterRestore fires only on success, always with true. On failure the user sees msg
             * as a toast.
             */
            override fun onPostExecute(result: Boolean) {
                val dialog = backupRestore.progressDialog
                if (dialog.isShowing)
                    dialog.dismiss()

                val message: String?
                if (result) {
                    message = "Import successful!"
                    Toast.makeText(
                        backupRestore.context,
                        backupRestore.context.getString(R.string.setting_data_success_restore),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    message = "Import failed"
                    Toast.makeText(backupRestore.context, msg, Toast.LENGTH_SHORT).show()
                }

                Log.i("BackupRestore.class", message)

                if (result)
                    backupRestore.callback?.afterRestore(result)
            }
        }

        /**
         * Restores DioDict5FilesEntity.db in the same steps as the favorite restore, but with no
         * confirmation popup and no msg field. A missing folder or backup file, or a failed copy,
         * only logs "Import failed".
         */
        internal class RestoreDioDictEntityDatabaseFileTask(private val backupRestore: BackupRestore) :
            AsyncTask<String?, Void?, Boolean>() {

            override fun onPreExecute() {
                val dialog = backupRestore.progressDialog
                dialog.setMessage(backupRestore.context.getString(R.string.setting_data_restore_progress))
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }

            override fun doInBackground(vararg params: String?): Boolean {
                val startTime = System.currentTimeMillis()

                // Any state other than MEDIA_MOUNTED goes to the else branch, which posts its
                // toast to the main looper.
                val isSDPresent: Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                if (isSDPresent) {
                    val dir = Environment.getDataDirectory()

                    if (dir.path.isNotEmpty()) {
                        val file: File =
                            DioDictApplication.getContext().getDatabasePath(DIODICT_ENTITY_DATABASE_NAME)
                        backupRestore.databasePath = file.absolutePath
                    }

                    val folder = File(DictSettings.getDatabasePath())
                    if (!folder.exists()) {
                        return false
                    }

                    // Like the favorite restore, both files are resolved and checked before the
                    // live database is deleted.
                    val diodictDbFile = File(backupRestore.databasePath)
                    val backupDbFile = File(folder, diodictDbFile.name)
                    if (!backupDbFile.exists()) {
                        return false
                    }

                    try {
                        if (!diodictDbFile.exists()) {
                            if (!diodictDbFile.createNewFile())
                                return false
                        } else {
                            if (!diodictDbFile.delete())
                                return false

                            if (!diodictDbFile.createNewFile())
                                return false
                        }

                        // Closes the saved-file helper before the backup is copied over its live
                        // file.
                        SavedFileEntityHelper.getInstance().close()
                        copyFile(backupDbFile, diodictDbFile)
                        return true
                    } catch (e: IOException) {
                        e.printStackTrace()
                        val splitTime = System.currentTimeMillis() - startTime
                        Log.i(
                            "BackupRestore.class",
                            "data restore spending time : $splitTime"
                        )
                        return false
                    }
                } else {
                    // Toasts must be shown from the main thread
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            backupRestore.context, backupRestore.context
                                .getString(R.string.setting_data_media_unmount),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return false
                }
            }

            /**
             * Shows a toast only on success. The callback receives afterRestore(true) only in that
             * case.
             */
            override fun onPostExecute(result: Boolean) {
                val dialog = backupRestore.progressDialog
                if (dialog.isShowing)
                    dialog.dismiss()

                val message: String
                if (result) {
                    message = "Import successful!"
                    Toast.makeText(
                        backupRestore.context, backupRestore.context
                            .getString(R.string.setting_data_success_restore), Toast.LENGTH_SHORT
                    ).show()
                } else {
                    message = "Import failed"
                }

                Log.i("BackupRestore.class", message)

                if (result)
                    backupRestore.callback?.afterRestore(result)
            }
        }
    }

    /**
     * Implemented by the screen that starts these tasks. The tasks call it from onPostExecute on
     * the main thread, and only after a successful run.
     */
    interface BackupDatabaseCallback {
        fun afterBackup(success: Boolean)
        fun afterRestore(success: Boolean)
    }
}
