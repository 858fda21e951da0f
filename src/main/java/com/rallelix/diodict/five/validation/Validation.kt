/*
 * Works out which dictionary, TTS, handwriting-recognition (DHWR) and lemma files need to be
 * fetched, and records finished files in the saved-file store. The constructor builds the
 * required-file map from the given DB types and syncs it against saved records once. The three
 * list properties read that shared state to produce download lists: a forced list when any engine
 * version differs, a list of missing files, and a check list. The map builders turn a list into
 * server URL to local-folder entries under the download or update root. After a file arrives, the
 * savedEntity methods record it by matching its folder, and updateEngineVersion stores the current
 * engine versions through the same manager that forceUpdateList consults.
 */
package com.rallelix.diodict.five.validation

import com.rallelix.diodict.common.define.lang.DHWRLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.database.entry.DHWRFileEntity
import com.rallelix.diodict.five.database.entry.DictFileEntity
import com.rallelix.diodict.five.database.entry.LemmaFileEntity
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.entry.TTSFileEntity
import com.rallelix.diodict.five.verify.EngineVersionManager
import com.rallelix.diodict.five.verify.FileEntityType
import com.rallelix.diodict.five.verify.FileListManager
import com.rallelix.diodict.five.verify.VerifyManager
import com.rallelix.diodict.five.verify.VerifyManager.Companion.DownloadFiles
import com.rallelix.downloadmanager.DownloadFilePathInfo

/**
 * Both maps are fixed at construction, so a changed DB type list needs a new instance.
 */
class Validation(dbArrayList: List<DBType>) {
    /**
     * File names grouped by entity type, built by FileListManager from the DB types. It is the
     * input to both syncTask and the forced-update list.
     */
    private val requiredFiles: HashMap<FileEntityType, ArrayList<String>>
    /**
     * Result of VerifyManager.syncTask over requiredFiles. It is passed to updateSavedFileEntity
     * and to both the missing-file and check list builders.
     */
    private val syncedFiles: HashMap<FileEntityType, ArrayList<String>>


    /**
     * 1차적으로 엔진 버전에서 변경된 요소를 확인한다.
     */
    private val changedEngineTypes: ArrayList<FileEntityType>
        get() {
            // This is recomputed on every read and checks the four types in a fixed order. The
            // list is empty when none has changed.
            val changedTypes = ArrayList<FileEntityType>()
            if (EngineVersionManager.isChangedEngineVersion(FileEntityType.DICTIONARY)) {
                changedTypes.add(FileEntityType.DICTIONARY)
            }
            if (EngineVersionManager.isChangedEngineVersion(FileEntityType.TTS)) {
                changedTypes.add(FileEntityType.TTS)
            }
            if (EngineVersionManager.isChangedEngineVersion(FileEntityType.DHWR)) {
                changedTypes.add(FileEntityType.DHWR)
            }
            if (EngineVersionManager.isChangedEngineVersion(FileEntityType.LEMMA)) {
                changedTypes.add(FileEntityType.LEMMA)
            }
            return changedTypes
        }


    //required file을 불러오고 저장된 리스트와 비교한다.
    init {
        // This must be assigned first because syncTask takes it as input.
        requiredFiles = FileListManager.makeRequireFile(dbArrayList)
        syncedFiles = VerifyManager.syncTask(requiredFiles)
    }


    /**
     * 강제 업데이트 필요한 타입 찾기
     */
    val forceUpdateList: List<DownloadFiles>
        get() {
            // Only emptiness is used here. For example, if only TTS changed,
            // getForceUpdateDownloadList still receives the whole requiredFiles map, not just the
            // TTS entries.
            val changedTypes = changedEngineTypes

            val files = ArrayList<DownloadFiles>()

            if (changedTypes.isNotEmpty()) {
                val updateFiles = VerifyManager.getForceUpdateDownloadList(requiredFiles)
                files.addAll(updateFiles)
            }

            // Returns a fresh empty list when no engine version changed.
            return files

        }


    //존재하지 않는 db file을 다운로드하기 위한 단계이다.
    val notExistDownload: List<DownloadFiles>
        get() {
            // Runs on every read, even when syncedFiles is empty. Reading both this and
            // dbTypeDownload calls it twice.
            VerifyManager.updateSavedFileEntity(syncedFiles)

            val files = ArrayList<DownloadFiles>()

            // An empty synced map skips the VerifyManager query and yields an empty list.
            if (syncedFiles.isNotEmpty()) {
                val validationFiles = VerifyManager.getNotExistDownloadList(syncedFiles)
                files.addAll(validationFiles)
            }

            return files
        }


    //디비타입을 다운로드하기 위한 단계
    val dbTypeDownload: List<DownloadFiles>
        get() {
            VerifyManager.updateSavedFileEntity(syncedFiles)

            val files = ArrayList<DownloadFiles>()

            if (syncedFiles.isNotEmpty()) {
                // Same input as notExistDownload; only the VerifyManager selector differs.
                val validationFiles = VerifyManager.getCheckDownloadList(syncedFiles)
                files.addAll(validationFiles)
            }

            return files
        }

    /**
     * Maps each entity type to its folder setting, which is used both as a URL segment and as a
     * local subfolder. The `===` on enum constants behaves as equality.
     */
    private fun getFolderByType(downloadFile: DownloadFiles): String {
        if (downloadFile.fileEntityType === FileEntityType.DICTIONARY) {
            return DictSettings.dictionaryDBFolder
        } else if (downloadFile.fileEntityType === FileEntityType.TTS) {
            return DictSettings.selvyTTSFolder
        } else if (downloadFile.fileEntityType === FileEntityType.DHWR) {
            return DictSettings.dhwrResourceFolder
        } else if (downloadFile.fileEntityType === FileEntityType.LEMMA) {
            return DictSettings.lemmaRootFolder
        }
        // Any other type gives an empty string, so its URL and local path have no folder segment.
        return ""

    }

    /**
     * Each key is server base + type folder + filename, and each value targets the download root +
     * the same folder. A DICTIONARY file "a.db" becomes the key server + dictionaryDBFolder +
     * "a.db". Repeated URLs collapse to one key, and the later entry wins.
     */
    fun getDownloadMap(downloadList: List<DownloadFiles>): HashMap<String, DownloadFilePathInfo> {
        val downloadMap = HashMap<String, DownloadFilePathInfo>()
        val networkState = NetworkState.getInstance()
        // Offline returns an empty map, and the list is not read.
        if (networkState.networkState == NetworkState.NETWORK_STATE_NOT_CONNECTED) {
            return downloadMap
        }
        // The region is read once per call, so every entry in the map shares one server base.
        val isKorea = NetworkState.getInstance().isKoreanIP
        for (downloadFile in downloadList) {
            downloadMap.put(
                DictSettings.getDBServerURL(isKorea) + getFolderByType(downloadFile) + downloadFile.filename,
                DownloadFilePathInfo(
                    DictSettings.getDownloadDBFullPath() + getFolderByType(downloadFile),
                    downloadFile.filename
                )
            )
        }
        return downloadMap
    }

    /**
     * Its keys are identical to getDownloadMap's for the same list. Only the local root differs:
     * the updates root instead of the download root.
     */
    fun getUpdateMap(downloadList: List<DownloadFiles>): HashMap<String, DownloadFilePathInfo> {
        val downloadMap = HashMap<String, DownloadFilePathInfo>()
        val networkState = NetworkState.getInstance()
        if (networkState.networkState == NetworkState.NETWORK_STATE_NOT_CONNECTED) {
            return downloadMap
        }
        val isKorea = NetworkState.getInstance().isKoreanIP
        for (downloadFile in downloadList) {
            downloadMap.put(
                DictSettings.getDBServerURL(isKorea) + getFolderByType(downloadFile) + downloadFile.filename,
                DownloadFilePathInfo(
                    DictSettings.getUpdatesDBFullPath() + getFolderByType(downloadFile),
                    downloadFile.filename
                )
            )
        }
        return downloadMap
    }

    /**
     * Returns the URL of each file, one per entry; duplicates are kept here, unlike in the maps.
     */
    fun getDownloadUrls(downloadList: List<DownloadFiles>): ArrayList<String> {
        val downloadUrls = ArrayList<String>()
        val networkState = NetworkState.getInstance()
        // Offline gives an empty list, matching the map builders.
        if (networkState.networkState == NetworkState.NETWORK_STATE_NOT_CONNECTED) {
            return downloadUrls
        }
        val isKorea = NetworkState.getInstance().isKoreanIP
        for (downloadFile in downloadList) {
            downloadUrls.add(
                DictSettings.getDBServerURL(isKorea) + getFolderByType(downloadFile) + downloadFile.filename
            )
        }
        return downloadUrls
    }

    /**
     * Chooses a branch by testing whether each configured download path contains folderPath as a
     * substring, not by equality. The order is dictionary, lemma, TTS, DHWR, and the first match
     * wins. A folder that matches none records nothing.
     */
    fun savedEntityDownloadFiles(folderPath: String, filePath: String, contentSize: Long) {
        if (DictSettings.getDownloadDictDBPath().contains(folderPath)) {
            // filePath becomes the entity's file name. The entity's path is the final database
            // path from settings, not folderPath.
            val fileName = filePath
            val uuid = DictSettings.getDictDBPath()
            val dbType = FileListManager.getDBInfo(filePath)
            DioDictApplication.logI("DioDict5", "dictFileEntity filePath :  $filePath, DBTYPE : $dbType")

            // The version is read from the file under the dictionary DB path, not from the
            // download folder.
            val json = FileManager.readFile(uuid, filePath)
            val dbVersion = VerifyManager.getDBVersion(json)
            val dictFileEntity =
                DictFileEntity(
                    fileName,
                    uuid,
                    contentSize,
                    dbVersion,
                    dbType.toString()
                )
            val type: FileEntityType = FileEntityType.DICTIONARY

            // Only the dictionary branch removes an existing record of the same name and type
            // before inserting, so a re-download replaces it. The other branches insert without
            // deleting.
            SavedFileEntityHelper.getInstance().deleteItem(filePath, type)

            DioDictApplication.logI(
                "DioDict5",
                "dictFileEntity dictFileEntity.fileName : "
                        + dictFileEntity.fileName
                        + " dictFileEntity.filePath : "
                        + dictFileEntity.filePath
                        + " dictFileEntity.size : "
                        + dictFileEntity.size
                        + " dictFileEntity.dbVersion : "
                        + dictFileEntity.dbVersion
                        + " dictFileEntity.dbType : "
                        + dictFileEntity.dbType
                        + " "
            )
            SavedFileEntityHelper.getInstance().insertItem(dictFileEntity)
        } else if (DictSettings.getDownloadLemmaDBFullPath().contains(folderPath)) {
            val fileName = filePath
            // The lemma record uses the final lemma path and stores the language from getLemmaInfo
            // as a string.
            val uuid = DictSettings.getLemmaDBFullPath()
            val lemmaLang = FileListManager.getLemmaInfo(filePath)

            DioDictApplication.logI(
                "DioDict5",
                "lemmaFileEntity filePath :  $filePath, lemmaLang : $lemmaLang"
            )
            val lemmaFileEntity =
                LemmaFileEntity(fileName, uuid, contentSize, lemmaLang.toString())
            DioDictApplication.logI(
                "DioDict5",
                "lemmaFileEntity lemmaFileEntity.fileName : " + lemmaFileEntity.fileName + " lemmaFileEntity.filePath : " + lemmaFileEntity.filePath + " lemmaFileEntity.size : " + lemmaFileEntity.size + " lemmaFileEntity.language : " + lemmaFileEntity.language + " "
            )
            SavedFileEntityHelper.getInstance().insertItem(lemmaFileEntity)
        } else if (DictSettings.getDownloadSelvyTTSDBPath().contains(folderPath)) {
            val fileName = filePath
            // Like the lemma branch, this records the final TTS path and the language from
            // getTTSInfo as a string.
            val uuid = DictSettings.getSelvyTTSDBPath()
            val ttsLang = FileListManager.getTTSInfo(filePath)

            DioDictApplication.logI("DioDict5", "ttsFileEntity filePath :  $filePath, ttsLang : $ttsLang")
            val ttsFileEntity = TTSFileEntity(fileName, uuid, contentSize, ttsLang.toString())
            DioDictApplication.logI(
                "DioDict5",
                "ttsFileEntity ttsFileEntity.fileName : " + ttsFileEntity.fileName + " ttsFileEntity.filePath : " + ttsFileEntity.filePath + " ttsFileEntity.size : " + ttsFileEntity.size + " ttsFileEntity.language : " + ttsFileEntity.language + " "
            )
            SavedFileEntityHelper.getInstance().insertItem(ttsFileEntity)
        } else if (DictSettings.getDownloadDHWRResourcePath().contains(folderPath)) {
            val fileName = filePath
            val uuid = DictSettings.getDHWRResourcePath()
            // The language is only logged, because DHWRFileEntity takes no language.
            val dhwrLang: DHWRLang = FileListManager.getDHWRInfo(filePath)

            DioDictApplication.logI(
                "DioDict5",
                "dhwrFileEntity filePath :  $filePath, dhwrLang : $dhwrLang"
            )
            // The record holds only name, final resource path and size.
            val dhwrFileEntity = DHWRFileEntity(fileName, uuid, contentSize)
            DioDictApplication.logI(
                "DioDict5",
                "dhwrFileEntity dhwrFileEntity.fileName : " + dhwrFileEntity.fileName + " dhwrFileEntity.filePath : " + dhwrFileEntity.filePath + " dhwrFileEntity.size : " + dhwrFileEntity.size
            )
            SavedFileEntityHelper.getInstance().insertItem(dhwrFileEntity)
        }
    }

    /**
     * Handles only dictionary files whose folder is contained in the update dictionary path.
     * Update files of other types are ignored. The recorded entity matches the download branch,
     * including the delete-then-insert.
     */
    fun savedEntityUpdateFiles(folderPath: String, filePath: String, contentSize: Long) {
        if (DictSettings.getUpdateDictDBPath().contains(folderPath)) {
            val fileName = filePath
            val uuid = DictSettings.getDictDBPath()
            val dbType = FileListManager.getDBInfo(filePath)
            DioDictApplication.logI("DioDict5", "dictFileEntity filePath :  $filePath, DBTYPE : $dbType")

            // As with downloads, the version comes from the file at the final dictionary path.
            val json = FileManager.readFile(uuid, filePath)
            val dbVersion = VerifyManager.getDBVersion(json)
            val dictFileEntity =
                DictFileEntity(
                    fileName,
                    uuid,
                    contentSize,
                    dbVersion,
                    dbType.toString()
                )
            val type: FileEntityType = FileEntityType.DICTIONARY

            SavedFileEntityHelper.getInstance().deleteItem(filePath, type)

            DioDictApplication.logI(
                "DioDict5",
                "dictFileEntity dictFileEntity.fileName : "
                        + dictFileEntity.fileName
                        + " dictFileEntity.filePath : "
                        + dictFileEntity.filePath
                        + " dictFileEntity.size : "
                        + dictFileEntity.size
                        + " dictFileEntity.dbVersion : "
                        + dictFileEntity.dbVersion
                        + " dictFileEntity.dbType : "
                        + dictFileEntity.dbType
                        + " "
            )
            SavedFileEntityHelper.getInstance().insertItem(dictFileEntity)
        }
    }


    /**
     * 업데이트 타입 정의
     */
    enum class DownloadTypes {
        FORCE_UPDATE, // 저장된 engine, 배포된 engine이 동일하지 않을 경우 강제 업데이트
        NOT_EXIST, // 존재하지 않는 파일들을 받음
        UPDATE, // 업데이트 가능한 파일들
        NONE
    }


    /**
     * 다운로드 타입과 DownloadFiles 목록
     */
    data class DownloadInfo(
        val downloadTypes: DownloadTypes,
        val downloadList: List<DownloadFiles>
    )

    /**
     * Reading forceUpdateList never saves versions, so the caller decides when the current engine
     * versions are stored. After that, the checks behind changedEngineTypes compare against the
     * newly saved state.
     */
    fun updateEngineVersion() {
        EngineVersionManager.saveCurrentEngineVersion()
    }
}
