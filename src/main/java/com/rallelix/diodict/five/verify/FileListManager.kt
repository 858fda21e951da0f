/*
 * Keeps, in a companion object, the file lists for dictionary databases, text-to-speech voices,
 * lemma data and handwriting recognition, parsed from JSON strings in string-array resources when
 * the companion is first used. Public methods turn a set of supported dictionaries or languages
 * into per-type lists of required files. Others check which of those files are absent on disk,
 * copy files from the download or update folders into the working folders, record or delete
 * saved-file rows through SavedFileEntityHelper, and map a file path back to its dictionary type
 * or language. All of them read the four lookups filled once in init, so their results depend on
 * the settings flags at that moment.
 */
package com.rallelix.diodict.five.verify

import java.io.File
import com.rallelix.diodict.common.define.lang.DHWRLang
import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.entry.DHWRFileEntity
import com.rallelix.diodict.five.database.entry.DictFileEntity
import com.rallelix.diodict.five.database.entry.LemmaFileEntity
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.entry.TTSFileEntity
import com.rallelix.diodict.five.dbinfo.SupportDHWRInfo
import com.rallelix.diodict.five.dbinfo.SupportDictInfo
import com.rallelix.diodict.five.dbinfo.SupportLemmaInfo
import com.rallelix.diodict.five.dbinfo.SupportTTSInfo
import com.rallelix.diodict.five.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.five.verify.fileinfo.DHWRFileInfo
import com.rallelix.diodict.five.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.five.verify.fileinfo.TTSFileInfo

/**
 * Holds no instance state; every member sits in the companion, so the loaded lookups are shared
 * across the whole process.
 */
class FileListManager {
    companion object {
        /**
         * Maps each dictionary type to its parsed file info. loadDBFileInfos fills it, and a later
         * resource entry with the same type replaces an earlier one.
         */
        private var dbFileInfoMap = HashMap<DBType, DBFileInfo>()
        /**
         * Filled only when DictSettings.useTTS is true at init. Otherwise it stays empty, and
         * every TTS lookup below yields null, an empty list or NOT_SUPPORT.
         */
        private var ttsFileInfoMap = HashMap<TTSLang, TTSFileInfo>()
        /**
         * Filled only when DictSettings.useLemma is true at init. Otherwise lemma lookups find
         * nothing and getLemmaInfo always returns NOT_SUPPORT.
         */
        private var lemmaFileInfoMap = HashMap<LemmaLang, LemmaFileInfo>()
        /**
         * Starts as a default DHWRFileInfo, so callers never see null. It is replaced only when
         * useHWR is true at init and the resource array has at least one entry.
         */
        private var dhwrFileInfo = DHWRFileInfo()

        /**
         * Runs once, on the first use of any companion member. The settings flags are read only
         * here, so changing them later neither reloads nor clears the lookups.
         */
        init {
            println("FileListManager init")
            loadDBFileInfos()

            if (DictSettings.useTTS)
                loadTTSFileInfos()

            if (DictSettings.useLemma)
                loadLemmaFileInfos()

            if (DictSettings.useHWR)
                loadDHWRFileInfo()
        }

        /**
         * Appends each entry of arrayList that is not already in sourceArrayList and returns that
         * same mutated list. Repeated calls with overlapping input therefore leave one copy of
         * each path; the contains check makes the cost grow with the square of the list size.
         */
        private fun addMissing(sourceArrayList: ArrayList<String>, arrayList: ArrayList<String>): ArrayList<String> {
            for (filepath in arrayList) {
                if (!sourceArrayList.contains(filepath))
                    sourceArrayList.add(filepath)
            }
            return sourceArrayList
        }

        /**
         * Used by deleteEntity for one download at a time; deleteFilesAndEntries does the same
         * file-then-row pairing for a whole list.
         */
        private fun deleteFileAndEntry(
            dbFilePath: String,
            fileName: String,
            entityType: FileEntityType
        ) {
            FileManager.deleteFile(dbFilePath, fileName)
            SavedFileEntityHelper.getInstance().deleteItem(fileName, entityType)
        }

        /**
         * Batch form used by deleteFileEntity; each name gets the same file deletion followed by
         * saved-row deletion under the one folder and type.
         */
        private fun deleteFilesAndEntries(
            dbFilePath: String,
            fileList: List<String>,
            entityType: FileEntityType
        ) {
            for (fileName in fileList) {
                FileManager.deleteFile(dbFilePath, fileName)
                SavedFileEntityHelper.getInstance().deleteItem(fileName, entityType)
            }
        }

        /**
         * Returns the info's fileList, or null when no info was loaded for the type.
         */
        private fun getDBFileList(dbType: DBType): ArrayList<String>? {
            return getDBFileInfo(dbType)?.fileList
        }

        private fun getDBFileInfo(dbType: DBType): DBFileInfo? {
            return dbFileInfoMap[dbType]
        }

        /**
         * Returns the fileList of the shared DHWR info; with useHWR off at init, this is whatever
         * a default DHWRFileInfo holds.
         */
        private fun getDHWRFileList(): ArrayList<String> {
            return getDHWRFileInfo().fileList
        }

        private fun getDHWRFileInfo(): DHWRFileInfo {
            return dhwrFileInfo
        }

        /**
         * Gives callers a separate list, so adding to the result, as addMissing does, cannot
         * change the shared DHWR list.
         */
        private fun copyDHWRFileList(): ArrayList<String> {
            val copiedList: ArrayList<String> = ArrayList()

            for (fileName in getDHWRFileList()) {
                copiedList.add(fileName)
            }

            return copiedList
        }

        /**
         * Null when no info was loaded for the language.
         */
        private fun getLemmaCommonICU(language: LemmaLang): String? {
            return getLemmaFileInfo(language)?.commonICU
        }

        private fun getLemmaFileList(language: LemmaLang): ArrayList<String>? {
            return getLemmaFileInfo(language)?.fileList
        }

        /**
         * Takes a nullable key so that getLemmaLanguagePath can forward a null language straight
         * to the map lookup.
         */
        private fun getLemmaFileInfo(language: LemmaLang?): LemmaFileInfo? {
            return lemmaFileInfoMap[language]
        }

        /**
         * Builds the full paths for one lemma language: each listed file is joined to the language
         * folder with the platform separator, then the common ICU path is appended as is. For
         * folder lemma/en and files a.dat and b.dat on a '/' system, the result is lemma/en/a.dat,
         * lemma/en/b.dat, then the ICU path. An unloaded language yields an empty list.
         */
        private fun getLemmaFullPaths(lemmaLang: LemmaLang): ArrayList<String> {
            val fullPaths = ArrayList<String>()
            val fileList = getLemmaFileList(lemmaLang)
            val languagePath = getLemmaLanguagePath(lemmaLang)

            // folder + file
            fileList?.let { files ->
                files.forEach {
                    fullPaths.add(languagePath + File.separator + it)
                }
            }

            // common icu
            getLemmaCommonICU(lemmaLang)
                ?.let { icuCommon ->
                    fullPaths.add(icuCommon)
                }

            return fullPaths
        }

        /**
         * Reads every item of a string-array resource and appends the ones not yet in
         * resultFileList. Nothing happens when the target list is null or the id is negative, and
         * items for which getString returns null are skipped.
         */
        private fun addStringArrayResource(arrayId: Int, resultFileList: ArrayList<String>?) {
            if (resultFileList != null && arrayId >= 0) {
                val resources = DioDictApplication.context.resources
                // obtainTypedArray hands out a TypedArray that must be recycled after use, hence
                // the recycle call once all items have been read.
                val infoJSONRes = resources.obtainTypedArray(arrayId)
                val fileCnt = infoJSONRes.length()

                for (i in 0 until fileCnt) {
                    val infoJSONStr = infoJSONRes.getString(i)

                    infoJSONStr?.let { jsonStr ->
                        if (!resultFileList.contains(infoJSONStr)) {
                            resultFileList.add(infoJSONStr)
                        }
                    }
                }

                infoJSONRes.recycle()
            }
        }

        /**
         * Adds the language once and never adds NOT_SUPPORT, so languages converted from
         * dictionaries that have no matching engine drop out here. Returns the same list it was
         * given.
         */
        private fun addDHWRLang(lang: DHWRLang, arrayList: ArrayList<DHWRLang>): ArrayList<DHWRLang> {
            if (!arrayList.contains(lang) && lang != DHWRLang.NOT_SUPPORT) {
                arrayList.add(lang)
            }

            return arrayList
        }

        /**
         * Same rule as addDHWRLang: no repeats and no NOT_SUPPORT, applied to lemma languages.
         */
        private fun addLemmaLang(lang: LemmaLang, arrayList: ArrayList<LemmaLang>): ArrayList<LemmaLang> {
            if (!arrayList.contains(lang) && lang != LemmaLang.NOT_SUPPORT) {
                arrayList.add(lang)
            }

            return arrayList
        }

        /**
         * Same rule as addDHWRLang, applied to TTS languages.
         */
        private fun addTTSLang(lang: TTSLang, arrayList: ArrayList<TTSLang>): ArrayList<TTSLang> {
            if (!arrayList.contains(lang) && lang != TTSLang.NOT_SUPPORT) {
                arrayList.add(lang)
            }

            return arrayList
        }

        private fun getTTSFileList(language: TTSLang): ArrayList<String>? {
            return getTTSFileInfo(language)?.fileList
        }

        private fun getTTSFileInfo(language: TTSLang): TTSFileInfo? {
            return ttsFileInfoMap[language]
        }

        private fun getTTSLanguagePath(language: TTSLang): String? {
            return getTTSFileInfo(language)?.languagePath
        }

        /**
         * Joins each TTS file of the language to its folder, like getLemmaFullPaths but with no
         * extra shared file. An unloaded language gives an empty list.
         */
        private fun getTTSFullPaths(ttsLang: TTSLang): ArrayList<String> {
            val fullPaths = ArrayList<String>()
            val fileList = getTTSFileList(ttsLang)
            val languagePath = getTTSLanguagePath(ttsLang)

            // folder + file
            fileList?.let { files ->
                files.forEach {
                    fullPaths.add(languagePath + File.separator + it)
                }
            }

            return fullPaths
        }

        /**
         * Parses each JSON string from the DBJSONString array into a DBFileInfo and indexes it by
         * the type the info declares. Resource order therefore decides which entry wins when two
         * entries share a type.
         */
        private fun loadDBFileInfos() {
            val dbFileList = ArrayList<String>()

            addStringArrayResource(R.array.DBJSONString, dbFileList)

            dbFileList.forEach {
                val dbFileInfo = DBFileInfo.getDBFileInfo(it)
                dbFileInfoMap[dbFileInfo.dbType] = dbFileInfo
            }
        }

        /**
         * Every entry is parsed, but only the last one is kept, since each assignment replaces the
         * one before. The !! throws a NullPointerException if parsing returns null, and that
         * exception propagates out of init.
         */
        private fun loadDHWRFileInfo() {
            val dhwrFileList = ArrayList<String>()

            addStringArrayResource(R.array.DHWRJSonString, dhwrFileList)

            dhwrFileList.forEach {
                dhwrFileInfo = DHWRFileInfo.getDHWRFileInfo(it)!!
            }
        }

        /**
         * Collects what the Support* objects declare: every required file name of each supported
         * dictionary type, plus deduplicated TTS, lemma and DHWR language lists. Here the
         * languages come straight from the Support* objects, unlike createRequireFilesForDB, which
         * derives them from each dictionary's source language.
         */
        private fun createRequireFiles(
            supportDictInfo: SupportDictInfo,
            supportLemmaInfo: SupportLemmaInfo,
            supportDHWRInfo: SupportDHWRInfo,
            supportTTSInfo: SupportTTSInfo
        ): RequireFiles {
            val dbListMap = HashMap<Any, String>()
            val ttsLangMap = ArrayList<TTSLang>()
            val lemmaLangMap = ArrayList<LemmaLang>()
            val dhwrFileMap = ArrayList<DHWRLang>()

            // Each required file name maps to the dictionary type it belongs to, so every file of
            // a type is kept in this map.
            supportDictInfo.get().forEach { dbType ->
                getDBRequireFileList(dbType).forEach { fileName ->
                    dbListMap[fileName] = dbType.toString()
                }
            }

            // Passing each language through addLemmaLang drops NOT_SUPPORT and repeats, which also
            // holds for the TTS and DHWR loops below.
            supportLemmaInfo.get().forEach { lemmaLang ->
                addLemmaLang(lemmaLang, lemmaLangMap)
            }

            supportTTSInfo.get().forEach { ttsLang ->
                addTTSLang(ttsLang, ttsLangMap)
            }

            supportDHWRInfo.get().forEach { dhwrLang ->
                addDHWRLang(dhwrLang, dhwrFileMap)
            }

            return RequireFiles(dbListMap, ttsLangMap, lemmaLangMap, dhwrFileMap)
        }

        /**
         * Builds the same RequireFiles from an explicit list of dictionary types. Each type
         * contributes its files, plus the lemma, TTS and handwriting languages converted from its
         * source language; the add helpers drop any NOT_SUPPORT results.
         */
        private fun createRequireFilesForDB(dbArrayList: List<DBType>): RequireFiles {
            val dbListMap = HashMap<Any, String>()
            val ttsLangMap = ArrayList<TTSLang>()
            val lemmaLangMap = ArrayList<LemmaLang>()
            val dhwrFileMap = ArrayList<DHWRLang>()

            // Each entry is re-resolved through its numeric value, with DEDT_MAX as the second
            // argument, before the lookups below use it.
            dbArrayList.forEach { dbTypeInInt ->
                val dbType = DBType.fromValue(dbTypeInInt.value, DBType.DEDT_MAX)
                val langType = DictDBManager.getSourceLanguage(dbType)
                val lemmaLang = LemmaLang.convert(langType)
                val ttsLang = TTSLang.convert(langType)
                val dhwrLang = DHWRLang.convert(langType)

                // Because the map is keyed by name, a file name shared by two types keeps the type
                // that was written last.
                getDBRequireFileList(dbType).forEach { fileName ->
                    dbListMap[fileName] = dbType.toString()
                }

                addLemmaLang(lemmaLang, lemmaLangMap)
                addTTSLang(ttsLang, ttsLangMap)
                addDHWRLang(dhwrLang, dhwrFileMap)

                // This one type also needs four TTS voices beyond its source language. addTTSLang
                // keeps a voice that the conversion above already added from appearing twice.
                if (dbType == DBType.DEDT_COLLINS_ENGTOENGCHNJPNKOR) {
                    addTTSLang(TTSLang.EN_US, ttsLangMap)
                    addTTSLang(TTSLang.ZH_CN, ttsLangMap)
                    addTTSLang(TTSLang.JA_JP, ttsLangMap)
                    addTTSLang(TTSLang.KO_KR, ttsLangMap)
                }
            }

            return RequireFiles(dbListMap, ttsLangMap, lemmaLangMap, dhwrFileMap)
        }

        /**
         * Same pattern as loadDBFileInfos, keyed by the language that each parsed LemmaFileInfo
         * declares.
         */
        private fun loadLemmaFileInfos() {
            val lemmaFileList: ArrayList<String> = ArrayList()

            addStringArrayResource(R.array.LEMMAJSONString, lemmaFileList)

            lemmaFileList.forEach {
                val lemmaFileInfo = LemmaFileInfo.getLemmaFileInfo(it)
                lemmaFileInfoMap[lemmaFileInfo.language] = lemmaFileInfo
            }
        }

        /**
         * Same pattern as loadDBFileInfos, keyed by the language that each parsed TTSFileInfo
         * declares.
         */
        private fun loadTTSFileInfos() {
            val ttsFileList: ArrayList<String> = ArrayList()

            addStringArrayResource(R.array.TTSJSONString, ttsFileList)

            ttsFileList.forEach {
                val ttsFileInfo = TTSFileInfo.getTTSFileInfo(it)
                ttsFileInfoMap[ttsFileInfo.language] = ttsFileInfo
            }
        }

        /**
         * Returns, for each of the four types, the names from availableList that are not present
         * under that type's working folder. All four keys are always in the result, with an empty
         * list for a type that had no entry or whose files all exist. For example, {TTS: [a, b]}
         * with only a on disk gives TTS: [b] and empty lists for the other three types.
         */
        fun checkLocalFile(availableList: HashMap<FileEntityType, ArrayList<String>>): HashMap<FileEntityType, ArrayList<String>> {
            val downloadableList = HashMap<FileEntityType, ArrayList<String>>()
            val dictList = ArrayList<String>()
            val ttsList = ArrayList<String>()
            val lemmaList = ArrayList<String>()
            val dhwrList = ArrayList<String>()

            availableList.forEach { (type, list) ->
                list.forEach {
                    // This when has no else and is used as a value, so it must cover every
                    // FileEntityType; a new type needs a branch here and in the list selection
                    // below.
                    val path = when (type) {
                        FileEntityType.DICTIONARY -> DictSettings.getDictDBPath()
                        FileEntityType.TTS -> DictSettings.getSelvyTTSDBPath()
                        FileEntityType.LEMMA -> DictSettings.getLemmaDBFullPath()
                        FileEntityType.DHWR -> DictSettings.getDHWRResourcePath()
                    }
                    val isExist = FileManager.isExistFile(path, it)
                    if (!isExist)
                        when (type) {
                            FileEntityType.DICTIONARY -> dictList.add(it)
                            FileEntityType.TTS -> ttsList.add(it)
                            FileEntityType.LEMMA -> lemmaList.add(it)
                            FileEntityType.DHWR -> dhwrList.add(it)
                        }
                }
            }
            downloadableList[FileEntityType.DICTIONARY] = dictList
            downloadableList[FileEntityType.TTS] = ttsList
            downloadableList[FileEntityType.DHWR] = dhwrList
            downloadableList[FileEntityType.LEMMA] = lemmaList

            return downloadableList
        }

        /**
         * Removes the whole download folder, so any file that moveDownloads has not yet copied out
         * is lost with it.
         */
        fun deleteDownloads() {
            FileManager.removeFolder(DictSettings.getDownloadDBFullPath())
        }

        /**
         * Deletes both the working-folder file and its saved-file row for each download, choosing
         * the folder by the file's type with the same mapping as checkLocalFile.
         */
        fun deleteEntity(downloadList: List<VerifyManager.Companion.DownloadFiles>) {
            downloadList.forEach {
                val type = it.fileEntityType
                val filename = it.filename
                val path = when (type) {
                    FileEntityType.DICTIONARY -> DictSettings.getDictDBPath()
                    FileEntityType.TTS -> DictSettings.getSelvyTTSDBPath()
                    FileEntityType.LEMMA -> DictSettings.getLemmaDBFullPath()
                    FileEntityType.DHWR -> DictSettings.getDHWRResourcePath()
                }
                deleteFileAndEntry(path, filename, type)
            }
        }

        /**
         * Map-based counterpart of deleteEntity: every name listed under a type is deleted from
         * that type's folder, together with its row.
         */
        fun deleteFileEntity(filesToDelete: HashMap<FileEntityType, List<String>>) {
            filesToDelete.forEach { (type, fileList) ->
                val dbFilePath = when (type) {
                    FileEntityType.DICTIONARY -> DictSettings.getDictDBPath()
                    FileEntityType.TTS -> DictSettings.getSelvyTTSDBPath()
                    FileEntityType.LEMMA -> DictSettings.getLemmaDBFullPath()
                    FileEntityType.DHWR -> DictSettings.getDHWRResourcePath()
                }
                deleteFilesAndEntries(dbFilePath, fileList, type)
            }
        }

        /**
         * Removes the whole update folder, so any file that moveUpdates has not yet copied out is
         * lost with it.
         */
        fun deleteUpdates() {
            FileManager.removeFolder(DictSettings.getUpdatesDBFullPath())
        }

        /**
         * Scans every dictionary type's file list for an exact match of filePath and returns the
         * first type found, in HashMap iteration order. Because forEach and apply are inline, the
         * return inside apply leaves getDBInfo itself. DEDT_MAX comes back when no list contains
         * the path.
         */
        fun getDBInfo(filePath: String): DBType {
            dbFileInfoMap.forEach {
                it.value.fileList
                    .filter { dbFile -> dbFile == filePath }
                    .apply {
                        if (this.isNotEmpty()) {
                            return it.key
                        }
                    }
            }

            return DBType.DEDT_MAX
        }

        /**
         * Returns a fresh copy of the type's file list, empty when the type was not loaded, so
         * callers may change it without touching dbFileInfoMap.
         */
        fun getDBRequireFileList(dbType: DBType): ArrayList<String> {
            val requiredFileList = ArrayList<String>()

            getDBFileList(dbType)?.let { fileList ->
                fileList.forEach {
                    requiredFileList.add(it)
                }
            }

            return requiredFileList
        }

        /**
         * Any exact match in the single DHWR file list is reported as ENGLISH, the only language
         * this lookup can return besides NOT_SUPPORT.
         */
        fun getDHWRInfo(filePath: String): DHWRLang {
            dhwrFileInfo.fileList
                    .filter { it == filePath }
                    .apply {
                        if (this.isNotEmpty()) {
                            return DHWRLang.ENGLISH
                        }
                    }

            return DHWRLang.NOT_SUPPORT
        }

        /**
         * Matches filePath against the same folder, separator and file form that getLemmaFullPaths
         * builds, so a path from makeRequireFile maps back to its language. The common ICU path is
         * not among the compared forms. The first match in map iteration order wins, and
         * NOT_SUPPORT means no list matched.
         */
        fun getLemmaInfo(filePath: String): LemmaLang {
            lemmaFileInfoMap.forEach {
                val languagePath = it.value.languagePath + File.separator
                it.value.fileList
                    .filter { lemmaFile -> languagePath + lemmaFile == filePath }
                    .apply {
                        if (this.isNotEmpty()) {
                            return it.key
                        }
                    }
            }

            return LemmaLang.NOT_SUPPORT
        }

        /**
         * Public accessor for the folder of a lemma language; null when the language is null or
         * was never loaded.
         */
        fun getLemmaLanguagePath(language: LemmaLang?): String? {
            return getLemmaFileInfo(language)?.languagePath
        }

        /**
         * Reverse of getTTSFullPaths: the path must equal folder, separator and file name exactly.
         * For example, folder tts/en with file a.dat matches only tts/en/a.dat on a '/' system.
         */
        fun getTTSInfo(filePath: String): TTSLang {
            ttsFileInfoMap.forEach {
                val languagePath = it.value.languagePath + File.separator
                it.value.fileList
                    .filter { ttsFile -> languagePath + ttsFile == filePath }
                    .apply {
                        if (this.isNotEmpty()) {
                            return it.key
                        }
                    }
            }

            return TTSLang.NOT_SUPPORT
        }

        /**
         * Writes a saved-file row for every file the Support* objects call for. There is one row
         * per dictionary file, carrying its type name; one per lemma and TTS full path, carrying
         * the language name; and one per DHWR file. Each row is inserted with 0L and, for
         * dictionaries, a fixed string literal.
         */
        fun makeDatabaseFile() {
            val entityList = createRequireFiles(
                    SupportDictInfo,
                    SupportLemmaInfo,
                    SupportDHWRInfo,
                    SupportTTSInfo)

            val dbListMap = entityList.dbListMap
            dbListMap.forEach {
                val type = it.value
                // The cast holds because createRequireFiles stores only String file names as keys
                // of this Any-typed map.
                val filename = it.key as String
                val dictFile = DictFileEntity(
                        filename, DictSettings.getDictDBPath(), 0L,
                        "4-2006-0-12020700", type)

                SavedFileEntityHelper.getInstance().insertItem(dictFile)
            }

            val lemmaLangMap = entityList.lemmaLangMap
            lemmaLangMap.forEach {
                getLemmaFullPaths(it)
                        .forEach { fullPath ->
                            val lemmaFile = LemmaFileEntity(
                                    fullPath, DictSettings.getLemmaDBFullPath(), 0L, it.name)

                            SavedFileEntityHelper.getInstance().insertItem(lemmaFile)
                        }
            }

            val ttsLangMap = entityList.ttsLangMap
            ttsLangMap.forEach {
                getTTSFullPaths(it)
                        .forEach { fullPath ->
                            val ttsFile = TTSFileEntity(
                                    fullPath, DictSettings.getSelvyTTSDBPath(), 0L, it.name)

                            SavedFileEntityHelper.getInstance().insertItem(ttsFile)
                        }
            }

            // Handwriting rows come from the whole DHWR file list, whether or not
            // entityList.dhwrFileMap holds any language.
            val dhwrFileMap = copyDHWRFileList()
            dhwrFileMap.forEach {
                val dhwrFile = DHWRFileEntity(
                        it, DictSettings.getDHWRResourcePath(), 0L)

                SavedFileEntityHelper.getInstance().insertItem(dhwrFile)
            }
        }

        /**
         * Turns the Support* declarations into per-type lists of required files. Dictionary
         * entries are plain file names, lemma and TTS entries are full paths joined to their
         * language folders, and DHWR names are kept as stored. The result has the shape that
         * checkLocalFile takes.
         */
        fun makeRequireFile(
            supportDictInfo: SupportDictInfo,
            supportLemmaInfo: SupportLemmaInfo,
            supportDHWRInfo: SupportDHWRInfo,
            supportTTSInfo: SupportTTSInfo
        ): HashMap<FileEntityType, ArrayList<String>> {
            val entityList = createRequireFiles(supportDictInfo, supportLemmaInfo, supportDHWRInfo, supportTTSInfo)

            val requiredList = HashMap<FileEntityType, ArrayList<String>>()

            val dictList = ArrayList<String>()
            val dbListMap = entityList.dbListMap
            // Order follows HashMap iteration, not the order of the supported types.
            dbListMap.forEach {
                dictList.add(it.key as String)
            }
            requiredList[FileEntityType.DICTIONARY] = dictList

            val lemmaList: ArrayList<String> = ArrayList()
            val lemmaLangMap = entityList.lemmaLangMap
            lemmaLangMap.forEach {
                addMissing(lemmaList, getLemmaFullPaths(it))
            }
            requiredList[FileEntityType.LEMMA] = lemmaList

            val ttsList: ArrayList<String> = ArrayList()
            val ttsLangMap = entityList.ttsLangMap
            ttsLangMap.forEach {
                addMissing(ttsList, getTTSFullPaths(it))
            }
            requiredList[FileEntityType.TTS] = ttsList

            val dhwrList: ArrayList<String> = ArrayList()
            val dhwrFileMap = entityList.dhwrFileMap
            // The loop adds the same DHWR list once per language, and addMissing keeps a single
            // copy. Two languages therefore still give one copy of each file, and no language
            // gives an empty DHWR list.
            dhwrFileMap.forEach {
                addMissing(dhwrList, copyDHWRFileList())
            }
            requiredList[FileEntityType.DHWR] = dhwrList

            return requiredList
        }

        /**
         * Same output as the other overload, but the TTS, lemma and DHWR needs are derived from
         * the given dictionary types instead of the Support* objects.
         */
        fun makeRequireFile(dbArrayList: List<DBType>): HashMap<FileEntityType, ArrayList<String>> {
            val entityList = createRequireFilesForDB(dbArrayList)

            val requiredList = HashMap<FileEntityType, ArrayList<String>>()

            val dictList = ArrayList<String>()
            val dbListMap = entityList.dbListMap
            dbListMap.forEach {
                dictList.add(it.key as String)
            }
            requiredList[FileEntityType.DICTIONARY] = dictList

            val lemmaList: ArrayList<String> = ArrayList()
            val lemmaLangMap = entityList.lemmaLangMap
            lemmaLangMap.forEach {
                addMissing(lemmaList, getLemmaFullPaths(it))
            }
            requiredList[FileEntityType.LEMMA] = lemmaList

            val ttsList: ArrayList<String> = ArrayList()
            val ttsLangMap = entityList.ttsLangMap
            ttsLangMap.forEach {
                addMissing(ttsList, getTTSFullPaths(it))
            }
            requiredList[FileEntityType.TTS] = ttsList

            val dhwrList: ArrayList<String> = ArrayList()
            val dhwrFileMap = entityList.dhwrFileMap
            // As in the other overload, the DHWR list ends up either empty or holding one copy of
            // the whole DHWR file list.
            dhwrFileMap.forEach {
                addMissing(dhwrList, copyDHWRFileList())
            }
            requiredList[FileEntityType.DHWR] = dhwrList

            return requiredList
        }

        /**
         * Copies each downloaded file from its type's download folder to the matching working
         * folder. It creates the target's parent folder first, so names with subfolders, like the
         * joined lemma and TTS paths, can land. Folder and name are joined by plain concatenation,
         * so each base path is used exactly as the settings return it.
         */
        fun moveDownloads(downloadList: List<VerifyManager.Companion.DownloadFiles>) {
            downloadList.forEach {
                val type = it.fileEntityType
                val filename = it.filename
                // These start as null only because they are assigned inside the when; each of the
                // four branches sets both before copyFile runs.
                var fromFile: File? = null
                var toPath: String? = null
                when (type) {
                    FileEntityType.DICTIONARY -> {
                        FileManager.makeParentFolder(DictSettings.getDictDBPath() + filename)
                        fromFile = File(DictSettings.getDownloadDictDBPath() + filename)
                        toPath = DictSettings.getDictDBPath()
                    }
                    FileEntityType.TTS -> {
                        FileManager.makeParentFolder(DictSettings.getSelvyTTSDBPath() + filename)
                        fromFile = File(DictSettings.getDownloadSelvyTTSDBPath() + filename)
                        toPath = DictSettings.getSelvyTTSDBPath()
                    }
                    FileEntityType.LEMMA -> {
                        FileManager.makeParentFolder(DictSettings.getLemmaDBFullPath() + filename)
                        fromFile = File(DictSettings.getDownloadLemmaDBFullPath() + filename)
                        toPath = DictSettings.getLemmaDBFullPath()
                    }
                    FileEntityType.DHWR -> {
                        FileManager.makeParentFolder(DictSettings.getDHWRResourcePath() + filename)
                        fromFile = File(DictSettings.getDownloadDHWRResourcePath() + filename)
                        toPath = DictSettings.getDHWRResourcePath()
                    }
                }
                // Nothing here deletes the source, so clearing the download folder is left to
                // deleteDownloads.
                FileManager.copyFile(fromFile, toPath + filename)
            }
        }

        /**
         * Update counterpart of moveDownloads, reading from the update folders instead. Unlike
         * moveDownloads, it does not call makeParentFolder before copying.
         */
        fun moveUpdates(downloadList: List<VerifyManager.Companion.DownloadFiles>) {
            downloadList.forEach {
                val type = it.fileEntityType
                val filename = it.filename
                var fromFile: File? = null
                var toPath: String? = null
                when (type) {
                    FileEntityType.DICTIONARY -> {
                        fromFile = File(DictSettings.getUpdateDictDBPath() + filename)
                        toPath = DictSettings.getDictDBPath()
                    }
                    FileEntityType.TTS -> {
                        fromFile = File(DictSettings.getUpdateSelvyTTSDBPath() + filename)
                        toPath = DictSettings.getSelvyTTSDBPath()
                    }
                    FileEntityType.LEMMA -> {
                        fromFile = File(DictSettings.getUpdateLemmaDBFullPath() + filename)
                        toPath = DictSettings.getLemmaDBFullPath()
                    }
                    FileEntityType.DHWR -> {
                        fromFile = File(DictSettings.getUpdateDHWRResourcePath() + filename)
                        toPath = DictSettings.getDHWRResourcePath()
                    }
                }
                FileManager.copyFile(fromFile, toPath + filename)
            }
        }

        /**
         * dbListMap is keyed by file names held as Any, valued by the DBType name; the three lists keep first-seen order
         * with no duplicates.
         */
        data class RequireFiles(
            val dbListMap: HashMap<Any, String>,
            val ttsLangMap: ArrayList<TTSLang>,
            val lemmaLangMap: ArrayList<LemmaLang>,
            val dhwrFileMap: ArrayList<DHWRLang>
        )
    }
}
