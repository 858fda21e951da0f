/*
 * Works out which data files of the four FileEntityType kinds (DICTIONARY, LEMMA, DHWR, TTS) must
 * be fetched. It merges up to three sources: files reported as absent, saved records whose stored
 * size no longer equals the size on disk, and, for forced updates, every required file of a kind
 * whose engine version changed. All logic sits in companion functions that keep no fields of their
 * own; the state they share is the SavedFileEntityHelper store, which they read and also change by
 * deleting records. Later sources join a result only when their filename is not yet listed, so
 * whichever source adds a name first decides its kind and dbVersion.
 */
package com.rallelix.diodict.five.verify

import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.five.database.entry.SavedFileEntity
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.dbinfo.SupportDHWRInfo
import com.rallelix.diodict.five.dbinfo.SupportDictInfo
import com.rallelix.diodict.five.dbinfo.SupportLemmaInfo
import com.rallelix.diodict.five.dbinfo.SupportTTSInfo
import com.rallelix.diodict.five.preference.CorePreference
import java.util.regex.Matcher
import java.util.regex.Pattern

class VerifyManager {
    /**
     * Each state carries a fixed Int code, and NOT_SUPPORT is the only negative one.
     */
    enum class DownloadState(val value: Int) {
        EXECUTE_APP(0),
        FORCE_UPDATE(1),
        NEED_DOWNLOAD(2),
        NEED_UPDATE_CHECK(3),
        NOT_SUPPORT(-1)
    }

    companion object {
        /**
         * Data-class equality covers all three fields, but every merge here goes through
         * containsFilename and compares filename only. dbVersion keeps its default except in
         * DICTIONARY entries built from a saved record.
         */
        data class DownloadFiles(
            val fileEntityType: FileEntityType,
            val filename: String,
            val dbVersion: String = ""
        )

        // Removes saved entries whose file size no longer matches and returns them for re-download
        private fun findInvalidFiles(fileEntityType: FileEntityType): MutableList<DownloadFiles> {
            /**
             * Each branch reads its own record list from the helper, so one call covers exactly
             * one kind. Only DICTIONARY results copy the record's dbVersion; the other three kinds
             * get the default. A record is deleted as soon as its mismatch is found, before any
             * caller checks for duplicates. It is therefore removed even when its filename was
             * already queued from another source and the returned entry is then dropped.
             */
            val downloadList = mutableListOf<DownloadFiles>()
            when (fileEntityType) {
                FileEntityType.DICTIONARY -> {
                    SavedFileEntityHelper.getInstance().getDictionaryItems()
                        .forEach {
                            if (!isSizeMatch(it)) {
                                SavedFileEntityHelper.getInstance().deleteItem(it)
                                downloadList.add(
                                    DownloadFiles(
                                        fileEntityType,
                                        it.fileName,
                                        it.dbVersion
                                    )
                                )
                            }
                        }
                }
                FileEntityType.DHWR -> {
                    SavedFileEntityHelper.getInstance().getDHWRDictionaryItems().forEach {
                        if (!isSizeMatch(it)) {
                            SavedFileEntityHelper.getInstance().deleteItem(it)
                            downloadList.add(DownloadFiles(fileEntityType, it.fileName))
                        }
                    }
                }
                FileEntityType.LEMMA -> {
                    SavedFileEntityHelper.getInstance().getLemmaDictionaryItems()
                        .forEach {
                            if (!isSizeMatch(it)) {
                                SavedFileEntityHelper.getInstance().deleteItem(it)
                                downloadList.add(DownloadFiles(fileEntityType, it.fileName))
                            }
                        }
                }
                FileEntityType.TTS -> {
                    SavedFileEntityHelper.getInstance().getTTSItems()
                        .forEach {
                            if (!isSizeMatch(it)) {
                                SavedFileEntityHelper.getInstance().deleteItem(it)
                                downloadList.add(DownloadFiles(fileEntityType, it.fileName))
                            }
                        }
                }
            }
            return downloadList
        }

        /**
         * This is a linear search on filename alone, ignoring fileEntityType and dbVersion, so a
         * name already queued under one kind blocks the same name under another kind. Merge loops
         * call it once per candidate, so work grows with the square of the list length.
         */
        private fun containsFilename(
            downloadList: MutableList<DownloadFiles>,
            downloadFile: DownloadFiles

        ): Boolean {
            val data = downloadList.find { it.filename == downloadFile.filename }
            data ?: return false

            return true
        }

        /**
         * Asks FileManager for the size at the record's filePath and fileName and requires exact
         * equality with the stored size. Any difference marks the file invalid, for example a
         * stored 1024 against 1000 on disk.
         */
        private fun isSizeMatch(savedFileEntity: SavedFileEntity): Boolean {
            val fileSize =
                FileManager.getFileSize(savedFileEntity.filePath, savedFileEntity.fileName)
            return fileSize == savedFileEntity.size
        }

        fun isUpdate(): Boolean {
            return true
        }

        /**
         * 1. 파일 버전 비교
         * 2. 강제 업데이트 여부 판독
         */
        fun isForceUpdate(
            engineVersion: String = "",
            TTSVersion: String = "",
            DHWRVersion: String = "",
            lemmaVersion: String = ""
        ): MutableList<FileEntityType> {
            // Each argument is compared with the version stored in CorePreference under the
            // matching key, and any inequality adds that kind. Changed kinds come out in the fixed
            // order DICTIONARY, TTS, DHWR, LEMMA, and the list is empty when all four match. This
            // function never stores the new versions, so repeated calls keep comparing against the
            // same stored values.
            val lastEngineVersion =
                CorePreference.get(CorePreference.PreferenceKey.LAST_DICT_ENGINE_VERSION)
            val lastTTSEngineVersion =
                CorePreference.get(CorePreference.PreferenceKey.LAST_TTS_ENGINE_VERSION)
            val lastDHWREngineVersion =
                CorePreference.get(CorePreference.PreferenceKey.LAST_DHWR_ENGINE_VERSION)
            val lastLemmaEngineVersion =
                CorePreference.get(CorePreference.PreferenceKey.LAST_LEMMA_ENGINE_VERSION)

            val checkForceUpdate = mutableListOf<FileEntityType>()
            if (engineVersion != lastEngineVersion) {
                checkForceUpdate.add(FileEntityType.DICTIONARY)
            }
            if (TTSVersion != lastTTSEngineVersion) {
                checkForceUpdate.add(FileEntityType.TTS)
            }
            if (DHWRVersion != lastDHWREngineVersion) {
                checkForceUpdate.add(FileEntityType.DHWR)
            }
            if (lemmaVersion != lastLemmaEngineVersion) {
                checkForceUpdate.add(FileEntityType.LEMMA)
            }

            return checkForceUpdate
        }

        /**
         * Files FileListManager reports as absent for the required set go in first.
         * Size-mismatched saved files follow kind by kind: DICTIONARY, LEMMA, DHWR, TTS. A name
         * enters only once, so a file that is both absent and mismatched keeps its absent entry,
         * which has only the default dbVersion. No engine version check happens on this path.
         */
        fun getCheckDownloadList(
            supportDictInfo: SupportDictInfo,
            supportLemmaInfo: SupportLemmaInfo,
            supportDHWRInfo: SupportDHWRInfo,
            supportTTSInfo: SupportTTSInfo
        ): MutableList<DownloadFiles> {
            val checkDownloadList = mutableListOf<DownloadFiles>()

            val requiredFiles =
                FileListManager.makeRequireFile(
                    supportDictInfo, supportLemmaInfo, supportDHWRInfo, supportTTSInfo
                )
            val checkLocalList = FileListManager.checkLocalFile(requiredFiles)
            val notExistData = checkLocalList.asIterable()
            notExistData.forEach { entry ->
                entry.value.forEach { filename ->
                    val file = DownloadFiles(entry.key, filename)
                    if (!containsFilename(checkDownloadList, file)) {
                        checkDownloadList.add(file)
                    }
                }
            }

            // Each findInvalidFiles call also deletes mismatched records from the store, so this
            // method changes saved state even when it adds nothing new.
            findInvalidFiles(FileEntityType.DICTIONARY).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.LEMMA).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.DHWR).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.TTS).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }

            return checkDownloadList
        }

        /**
         * This forced-update variant picks the changed kinds itself by asking EngineVersionManager
         * about every FileEntityType value. Forced entries go in first and skip the filename check
         * among themselves; absent and invalid files are merged after them by filename. For
         * example, if DICTIONARY changed and its file is also absent, the list holds it once,
         * carrying the dbVersion from its saved record.
         */
        fun getForceUpdateDownloadList(
            supportDictInfo: SupportDictInfo,
            supportLemmaInfo: SupportLemmaInfo,
            supportDHWRInfo: SupportDHWRInfo,
            supportTTSInfo: SupportTTSInfo
        ): MutableList<DownloadFiles> {
            val forceUpdateDownloadList = mutableListOf<DownloadFiles>()

            // Each stored engine version is compared against the current one.
            val forceUpdateList = FileEntityType.values().filter { EngineVersionManager.isChangedEngineVersion(it) }
            val requiredFiles =
                FileListManager.makeRequireFile(
                    supportDictInfo,
                    supportLemmaInfo,
                    supportDHWRInfo,
                    supportTTSInfo
                )
            // Local presence is computed once, before the forced loop below deletes any records,
            // and reused for the merge further down.
            val checkLocalList = FileListManager.checkLocalFile(requiredFiles)

            // requiredFiles must hold an entry for every changed kind; a missing key makes the !!
            // throw NullPointerException and ends the whole call.
            forceUpdateList.forEach { updateItem ->
                requiredFiles[updateItem]!!.forEach {
                    // Dictionary files keep their saved record so its dbVersion can go with the
                    // download entry. When the helper returns no version for the name, the entry
                    // gets the default instead.
                    if (updateItem == FileEntityType.DICTIONARY) {
                        val dbVersion =
                            SavedFileEntityHelper.getInstance().getDictionaryDBVersion(it)
                        if (dbVersion != null) {
                            forceUpdateDownloadList.add(
                                DownloadFiles(
                                    updateItem,
                                    it,
                                    dbVersion
                                )
                            )
                        } else {
                            forceUpdateDownloadList.add(DownloadFiles(updateItem, it))
                        }
                    } else {
                        // Files of the other kinds lose their saved record before being queued, so
                        // the store holds no record for them after this call.
                        SavedFileEntityHelper.getInstance().deleteItem(it, updateItem)
                        forceUpdateDownloadList.add(DownloadFiles(updateItem, it))
                    }
                }
            }

            // Absent files are added only when not already forced, so a forced DICTIONARY entry
            // keeps its dbVersion over the plain absent entry.
            val notExistData = checkLocalList.asIterable()
            notExistData.forEach { entry ->
                entry.value.forEach { filename ->
                    val file = DownloadFiles(entry.key, filename)
                    if (!containsFilename(forceUpdateDownloadList, file)) {
                        forceUpdateDownloadList.add(file)
                    }
                }
            }

            findInvalidFiles(FileEntityType.DICTIONARY).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.LEMMA).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.DHWR).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.TTS).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }

            return forceUpdateDownloadList
        }

        /**
         * Same steps as the overload above, except that the kinds to force come from the caller,
         * such as the result of isForceUpdate, instead of EngineVersionManager. Every listed kind
         * must appear in the map from makeRequireFile, or the !! below throws. A kind listed twice
         * queues its files twice, since forced entries skip the filename check.
         */
        fun getForceUpdateDownloadList(
            forceUpdateList: MutableList<FileEntityType>,
            supportDictInfo: SupportDictInfo,
            supportLemmaInfo: SupportLemmaInfo,
            supportDHWRInfo: SupportDHWRInfo,
            supportTTSInfo: SupportTTSInfo
        ): MutableList<DownloadFiles> {
            val forceUpdateDownloadList = mutableListOf<DownloadFiles>()

            val requiredFiles =
                FileListManager.makeRequireFile(
                    supportDictInfo, supportLemmaInfo, supportDHWRInfo, supportTTSInfo
                )
            val checkLocalList = FileListManager.checkLocalFile(requiredFiles)

            forceUpdateList.forEach { updateItem ->
                requiredFiles[updateItem]!!.forEach {
                    if (updateItem == FileEntityType.DICTIONARY) {
                        val dbVersion =
                            SavedFileEntityHelper.getInstance().getDictionaryDBVersion(it)
                        if (dbVersion != null) {
                            forceUpdateDownloadList.add(
                                DownloadFiles(
                                    updateItem,
                                    it,
                                    dbVersion
                                )
                            )
                        } else {
                            forceUpdateDownloadList.add(DownloadFiles(updateItem, it))
                        }
                    } else {
                        SavedFileEntityHelper.getInstance().deleteItem(it, updateItem)
                        forceUpdateDownloadList.add(DownloadFiles(updateItem, it))
                    }
                }
            }

            val notExistData = checkLocalList.asIterable()
            notExistData.forEach { entry ->
                entry.value.forEach { filename ->
                    val file = DownloadFiles(entry.key, filename)
                    if (!containsFilename(forceUpdateDownloadList, file)) {
                        forceUpdateDownloadList.add(file)
                    }
                }
            }

            findInvalidFiles(FileEntityType.DICTIONARY).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.LEMMA).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.DHWR).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.TTS).forEach {
                if (!containsFilename(forceUpdateDownloadList, it)) {
                    forceUpdateDownloadList.add(it)
                }
            }

            return forceUpdateDownloadList
        }

        /**
         * Flattens a caller-supplied map into a list without touching the store or the disk.
         * Iteration follows HashMap order, so when two kinds share a filename, which kind is kept
         * is not fixed.
         */
        fun getForceUpdateDownloadList(
            requireFileList: HashMap<FileEntityType, ArrayList<String>>
        ): MutableList<DownloadFiles> {
            val forceUpdateDownloadList = mutableListOf<DownloadFiles>()

            requireFileList.forEach { updateItem ->
                updateItem.value.forEach {
                    val file = DownloadFiles(updateItem.key, it)
                    if (!containsFilename(forceUpdateDownloadList, file)) {
                        forceUpdateDownloadList.add(file)
                    }
                }
            }

            return forceUpdateDownloadList
        }

        /**
         * Performs the same flattening as the map overload of getForceUpdateDownloadList: no store
         * or disk access, and a name shared across kinds is kept once, with the surviving kind
         * depending on HashMap order.
         */
        fun getNotExistDownloadList(notExitFile: HashMap<FileEntityType, ArrayList<String>>): MutableList<DownloadFiles> {
            val downloadList = mutableListOf<DownloadFiles>()
            val notExistData = notExitFile.asIterable()
            notExistData.forEach { entry ->
                entry.value.forEach { filename ->
                    val file = DownloadFiles(entry.key, filename)
                    if (!containsFilename(downloadList, file)) {
                        downloadList.add(file)
                    }
                }
            }

            return downloadList
        }

        /**
         * Works like getNotExistDownloadList, then appends size-mismatched saved files in the
         * order DICTIONARY, LEMMA, DHWR, TTS, deleting their records along the way. Unlike the
         * overload that takes the Support info objects, here the caller decides which files count
         * as absent.
         */
        fun getCheckDownloadList(notExitFile: HashMap<FileEntityType, ArrayList<String>>): MutableList<DownloadFiles> {
            val checkDownloadList = mutableListOf<DownloadFiles>()
            val notExistData = notExitFile.asIterable()
            notExistData.forEach { entry ->
                entry.value.forEach { filename ->
                    val file = DownloadFiles(entry.key, filename)
                    if (!containsFilename(checkDownloadList, file)) {
                        checkDownloadList.add(file)
                    }
                }
            }

            findInvalidFiles(FileEntityType.DICTIONARY).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.LEMMA).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.DHWR).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }
            findInvalidFiles(FileEntityType.TTS).forEach {
                if (!containsFilename(checkDownloadList, it)) {
                    checkDownloadList.add(it)
                }
            }

            return checkDownloadList
        }

        /**
         * Returns the first substring made of one digit, a dash, any run of digits, a dash, one
         * digit, a dash and any run of digits. For "dict_2-15-1-7.db" that is "2-15-1-7". The runs
         * may be empty, so "3--1-" also matches. With no match the whole input comes back
         * unchanged, so the result alone does not show whether a version was found.
         */
        fun getDBVersion(content: String): String {
            val pattern: Pattern = Pattern.compile("[0-9]-[0-9]*-[0-9]-[0-9]*")
            val matcher: Matcher = pattern.matcher(content)

            return if (matcher.find()) {
                println("DB version : " + matcher.group())
                matcher.group()
            } else {
                println(content)
                content
            }
        }

        /**
         * For each kind in the map, deletes the saved records whose filename appears in that
         * kind's list. Names with no saved record are ignored, and an empty map changes nothing.
         * deleteItem is passed the kind from the key as well as the name.
         */
        fun updateSavedFileEntity(notExist: HashMap<FileEntityType, ArrayList<String>>) {
            notExist.forEach {
                val items = it.key
                val files = it.value
                when (items) {
                    FileEntityType.DICTIONARY -> {
                        SavedFileEntityHelper.getInstance().getDictionaryFileNames()
                            .forEach { fileName ->
                                if (files.contains(fileName)) {
                                    SavedFileEntityHelper.getInstance().deleteItem(fileName, items)
                                }
                            }
                    }
                    FileEntityType.TTS -> {
                        SavedFileEntityHelper.getInstance().getTTSFileNames().forEach { fileName ->
                            if (files.contains(fileName)) {
                                SavedFileEntityHelper.getInstance().deleteItem(fileName, items)
                            }
                        }
                    }
                    FileEntityType.DHWR -> {
                        val dhwrFileNames =
                            SavedFileEntityHelper.getInstance().getDHWRDictionaryFileNames()
                        dhwrFileNames.forEach { fileName ->
                            if (files.contains(fileName)) {
                                SavedFileEntityHelper.getInstance().deleteItem(fileName, items)
                            }
                        }
                    }
                    FileEntityType.LEMMA -> {
                        SavedFileEntityHelper.getInstance().getLemmaDictionaryFileNames()
                            .forEach { fileName ->
                                if (files.contains(fileName)) {
                                    SavedFileEntityHelper.getInstance().deleteItem(fileName, items)
                                }
                            }
                    }
                }
            }
        }

        /**
         * Collects, per kind, the available files that need syncing. A name is queued when the
         * store has no record of it for that kind, or when it is absent from that kind's
         * DictSettings directory, and it is queued once even if both hold. Size-mismatched saved
         * files of every kind are then added, including ones not in availableList, and their
         * records are deleted.
         */
        fun syncTask(availableList: HashMap<FileEntityType, ArrayList<String>>): HashMap<FileEntityType, ArrayList<String>> {
            val syncTaskList = hashMapOf<FileEntityType, ArrayList<String>>()
            val dictionaryNames = arrayListOf<String>()
            val ttsNames = arrayListOf<String>()
            val lemmaNames = arrayListOf<String>()
            val dhwrNames = arrayListOf<String>()

            availableList.forEach {
                val items = it.key
                val files = it.value
                // The when below both queues files that lack a record and yields the directory
                // used for the existence check. The helper's name list is fetched again for every
                // file.
                files.forEach { file ->
                    val path = when (items) {
                        FileEntityType.DICTIONARY -> {
                            if (!SavedFileEntityHelper.getInstance().getDictionaryFileNames().contains(file)) {
                                dictionaryNames.add(file)
                            }
                            DictSettings.getDictDBPath()
                        }
                        FileEntityType.TTS -> {
                            if (!SavedFileEntityHelper.getInstance().getTTSFileNames().contains(file)) {
                                ttsNames.add(file)
                            }
                            DictSettings.getSelvyTTSDBPath()
                        }
                        FileEntityType.LEMMA -> {
                            if (!SavedFileEntityHelper.getInstance().getLemmaDictionaryFileNames().contains(file)) {
                                lemmaNames.add(file)
                            }
                            DictSettings.getLemmaDBFullPath()
                        }
                        FileEntityType.DHWR -> {
                            if (!SavedFileEntityHelper.getInstance().getDHWRDictionaryFileNames().contains(file)) {
                                dhwrNames.add(file)
                            }
                            DictSettings.getDHWRResourcePath()
                        }
                    }

                    // The contains guards stop a second add when the file also lacked a record.
                    // For example, a TTS name with no record and no file on disk appears once.
                    if (!FileManager.isExistFile(path, file)) {
                        when (items) {
                            FileEntityType.DICTIONARY -> {
                                if (!dictionaryNames.contains(file)) {
                                    dictionaryNames.add(file)
                                }
                            }
                            FileEntityType.TTS -> {
                                if (!ttsNames.contains(file)) {
                                    ttsNames.add(file)
                                }
                            }
                            FileEntityType.LEMMA -> {
                                if (!lemmaNames.contains(file)) {
                                    lemmaNames.add(file)
                                }
                            }
                            FileEntityType.DHWR -> {
                                if (!dhwrNames.contains(file)) {
                                    dhwrNames.add(file)
                                }
                            }
                        }
                    }
                }
            }

            // Invalid names are merged only by name within their own kind's list, so the same
            // filename may still appear under two different kinds.
            findInvalidFiles(FileEntityType.DICTIONARY).forEach {
                if (!dictionaryNames.contains(it.filename)) {
                    dictionaryNames.add(it.filename)
                }
            }
            findInvalidFiles(FileEntityType.LEMMA).forEach {
                if (!lemmaNames.contains(it.filename)) {
                    lemmaNames.add(it.filename)
                }
            }
            findInvalidFiles(FileEntityType.DHWR).forEach {
                if (!dhwrNames.contains(it.filename)) {
                    dhwrNames.add(it.filename)
                }
            }
            findInvalidFiles(FileEntityType.TTS).forEach {
                if (!ttsNames.contains(it.filename)) {
                    ttsNames.add(it.filename)
                }
            }

            // Only non-empty lists go into the map, so a kind with nothing to sync is absent
            // rather than mapped to an empty list. The values are the same ArrayList objects
            // filled above.
            if (dictionaryNames.isNotEmpty()) {
                syncTaskList[FileEntityType.DICTIONARY] = dictionaryNames
            }
            if (ttsNames.isNotEmpty()) {
                syncTaskList[FileEntityType.TTS] = ttsNames
            }
            if (dhwrNames.isNotEmpty()) {
                syncTaskList[FileEntityType.DHWR] = dhwrNames
            }
            if (lemmaNames.isNotEmpty()) {
                syncTaskList[FileEntityType.LEMMA] = lemmaNames
            }

            return syncTaskList
        }
    }
}
