/*
 * Decides which downloaded dictionary DB files need updating and reports the result through a
 * callback. The caller first passes the callback and the dictionary entries to check to
 * setCallback, then startDownloadDBInfo fetches dbFileInfo.json from the DB server into the DB
 * path. When that download completes, getUpdateListAll reads the file and keeps each file whose
 * saved version is lower than the listed one and whose DB type is a checked entry's source or
 * target type. The callback then receives UPDATE with that list, or NONE if the list is empty. A
 * download error also reports NONE, and destroy drops the callback so later results go nowhere.
 */
package com.rallelix.diodict.five.verify

import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.validation.Validation
import com.rallelix.diodict.five.validation.Validation.DownloadInfo
import com.rallelix.diodict.five.validation.Validation.DownloadTypes
import com.rallelix.diodict.five.verify.VerifyManager.Companion.DownloadFiles
import com.rallelix.diodict.five.verify.fileinfo.DBVersionInfo
import com.rallelix.downloadmanager.DownloadDefines
import com.rallelix.downloadmanager.DownloadFilePathInfo
import com.rallelix.downloadmanager.Downloader

import java.io.File

internal class UpdateChecker {
    private var callback: UpdateCheckerCallback? = null
    private var downloadDictList: ArrayList<DictionaryEntry>? = null
    private var downloadInfo: DownloadInfo = DownloadInfo(DownloadTypes.NONE, ArrayList<DownloadFiles>())

    fun destroy() {
        callback = null
        downloadDictList = null
    }

    /**
     * Only files that have a saved version record and still exist as a regular file in the
     * dictionary DB path are compared. A file whose saved version compares lower than
     * fileDBVersion is listed with the newer version as the one to fetch; equal or higher versions
     * are skipped.
     */
    private fun findOutdatedDictFiles(dbVersionInfoMap: HashMap<String, DBVersionInfo>): List<DownloadFiles> {
        val outdatedList = ArrayList<DownloadFiles>()

        for ((filename, dbVersionInfo) in dbVersionInfoMap) {
            val savedFileVersion = SavedFileEntityHelper.getInstance().getDictionaryDBVersion(filename)

            if (savedFileVersion != null) {
                val file = File(DictSettings.getDictDBPath() + filename)

                if (file.exists() && file.isFile) {
                    val verDiff = savedFileVersion.compareTo(dbVersionInfo.fileDBVersion)

                    if (verDiff < 0) {
                        outdatedList.add(DownloadFiles(FileEntityType.DICTIONARY, filename, dbVersionInfo.fileDBVersion))
                    }
                }
            }
        }

        return outdatedList
    }

    /**
     * Yields an empty map when the file is absent or unreadable, so callers then find no updates
     * instead of failing.
     */
    private fun loadDBVersionInfo(fileName: String): HashMap<String, DBVersionInfo> {
        var dbVersionInfoMap = HashMap<String, DBVersionInfo>()
        val localPath = DictSettings.getDBFullPath()
        val file = File(localPath + fileName)

        if (file.exists() && file.isFile && file.canRead()) {
            val strArray = file.readText()
            dbVersionInfoMap = DBVersionInfo.getAllDBVersionInfo(strArray)
        }

        return dbVersionInfoMap
    }

    private fun getDownloadDictListCopy(): ArrayList<DictionaryEntry> {
        // When setCallback has not been called, or the list was cleared, an empty list is returned.
        return (downloadDictList?.clone() ?: ArrayList<DictionaryEntry>()) as ArrayList<DictionaryEntry>
    }

    /**
     * The stored UPDATE_LATER value must be a non-null Boolean, since the cast throws otherwise.
     */
    private fun isUpdateLater(): Boolean {
        return CorePreference.get(CorePreference.PreferenceKey.UPDATE_LATER) as Boolean
    }

    private fun hasUpdates(updateDBList: List<DownloadFiles>): Boolean {
        return updateDBList.size > 0
    }

    /**
     * Reads dbFileInfo.json from disk on every call. An outdated file is kept only if a saved
     * dictionary item with that file name has a DB type equal to the entry's source or target
     * language type.
     */
    fun getUpdateList(dictionaryEntry: DictionaryEntry): List<DownloadFiles> {
        val updateList = ArrayList<DownloadFiles>()
        val localVersionInfoMap = loadDBVersionInfo("dbFileInfo.json")
        val verifyList = findOutdatedDictFiles(localVersionInfoMap)

        if (hasUpdates(verifyList)) {
            val savedDictFiles = SavedFileEntityHelper.getInstance().getDictionaryItems()
            val filterDictFileList = savedDictFiles.filter { dictionaryEntry.mSourceLanguageDBType == DBType.valueOf(it.dbType) || dictionaryEntry.mTargetLanguageDBType == DBType.valueOf(it.dbType) }

            for (filterDictFile in filterDictFileList) {
                val filename = filterDictFile.fileName
                val verified = verifyList.filter { it.filename == filename }

                updateList.addAll(verified)
            }
        }

        return updateList
    }

    /**
     * Concatenates the per-entry results, so a file matching several entries appears once for each
     * of them; with no entries set, the list is empty.
     */
    fun getUpdateListAll(): List<DownloadFiles> {
        val updateList = ArrayList<DownloadFiles>()
        val downloadList = getDownloadDictListCopy()

        for (entry in downloadList) {
            updateList.addAll(getUpdateList(entry))
        }

        return updateList
    }

    /**
     * True only when UPDATE_LATER is false and the network state is Wi-Fi.
     */
    fun isUpdatable(): Boolean {
        val updateLater = isUpdateLater()
        val wifiConnected = isWifiConnected()
        return !updateLater && wifiConnected
    }

    fun isWifiConnected(): Boolean {
        // network state 2 means Wi-Fi
        return when(NetworkState.getInstance().networkState) {
            2 -> true
            else -> false
        }
    }

    fun setCallback(callback: UpdateCheckerCallback, downloadDictList: ArrayList<DictionaryEntry>) {
        this.callback = callback
        this.downloadDictList = downloadDictList
    }

    /**
     * Once this is set, isUpdatable returns false until UPDATE_LATER is cleared elsewhere.
     */
    fun setWifiLaterPreference() {
        CorePreference.set(CorePreference.PreferenceKey.UPDATE_LATER, true)
    }

    fun startDownloadDBInfo(downloader: Downloader) {
        val filePathInfoMap = HashMap<String, DownloadFilePathInfo>()

        // With no connection it returns without downloading, so no callback is made at all for
        // this call.
        if (NetworkState.getInstance().networkState == NetworkState.NETWORK_STATE_NOT_CONNECTED) return

        val isKor = NetworkState.getInstance().isKoreanIP
        // The server base URL depends on whether the address is Korean, and the JSON lands in the
        // same DB path that loadDBVersionInfo later reads.
        val serverUrl = DictSettings.getDBServerURL(isKor)

        filePathInfoMap[serverUrl + "dbFileInfo.json"] = DownloadFilePathInfo(DictSettings.getDBFullPath(), "dbFileInfo.json")

        downloader.getTotalContentSize(null, null)
        downloader.startDownload(filePathInfoMap, dbInfoDownloadCallback)
    }

    interface UpdateCheckerCallback {
        fun update(downloadInfo: Validation.DownloadInfo)
    }

    /**
     * Progress is ignored, and completion ignores the passed file info; it works from the file on
     * disk through getUpdateListAll.
     */
    private val dbInfoDownloadCallback = object : Downloader.DownloadDataCallback {
        override fun notifyDownloadProgress(currentSize: Long, totalSize: Long) { }

        override fun completeDownload(downloadFileInfo: Downloader.DownloadFileInfo?) {
            val updateList = getUpdateListAll()
            if (hasUpdates(updateList)) {
                downloadInfo = DownloadInfo(DownloadTypes.UPDATE, updateList)
            } else {
                // With no updates, downloadInfo is reset to NONE, so an earlier UPDATE result is
                // not reported again.
                downloadInfo = DownloadInfo(DownloadTypes.NONE, ArrayList<DownloadFiles>())
            }

            callback?.let{ it.update(downloadInfo) }
        }

        // Errors are reported as NONE, so the callback cannot tell a failed check from having no
        // updates.
        override fun errorOccur(error: DownloadDefines.RETURN_ERROR) {
            downloadInfo = DownloadInfo(DownloadTypes.NONE, ArrayList<DownloadFiles>())
            callback?.let{ it.update(downloadInfo) }
        }
    }
}
