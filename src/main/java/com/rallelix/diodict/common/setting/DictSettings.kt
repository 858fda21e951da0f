/*
 * Holds, as a singleton, where dictionary, lemma, handwriting and TTS data live and which features
 * are on. Each path is built by joining rootPath, the DB folder and a sub-folder, each kept ending
 * in File.separator; the same sub-folders repeat under downloads and updates. Privately set
 * properties change through an Init instance, and getters compute on every call, so Init calls
 * must come first.
 */
package com.rallelix.diodict.common.setting

import com.rallelix.diodict.common.define.lang.LemmaLang

import java.io.File

object DictSettings {
    /**
     * Starts as the external storage root, which already ends in a separator; setRootPath replaces
     * it.
     */
    var rootPath = Define.EXTERNAL_STORAGE_PATH
        private set
    /**
     * Shared by the local, download and update paths; setDBFolderName keeps it ending in a
     * separator.
     */
    private var dbFolder = "DioDict5${File.separator}"
    var dictionaryDBFolder = "DB${File.separator}"
        private set
    val lemmaRootFolder = "LemmaDB${File.separator}"
    val dhwrResourceFolder = "DHWR${File.separator}"
    val selvyTTSFolder = "TTS_30${File.separator}"
    var spellCheckDBFolder = ""

    private val downloadsFolder = "downloads${File.separator}"
    private val updatesFolder = "updates${File.separator}"
    val libName = "DioDictEngineNative"
    var useLemma = true
        private set
    var useHWR = true
        private set
    var useTTS = true
        private set
    var useSamsungTTS = false //TTS to Samsung
        private set
    var isB2C = true
        private set
    var isSampleDictionary = false
        private set
    var useDummyData = false
        private set
    var DB_SERVER_PATH_RELEASE_FOLDER = ""
        private set
    var KEY = ""
        private set
    var isLocalTest = false
        private set

    var icuPath = ""
        private set
    /**
     * Per-language lemma paths filled by setLemmaPath; a language never set has no entry.
     */
    var lemmaPath = HashMap<LemmaLang, String>()
        private set

    fun getAESKey(): String {
        return Define.AES_KEY
    }

    fun getAssetDBPath(): String {
        return getDBFullPath()
    }

    /**
     * Base of most local paths, e.g. rootPath "/sdcard/" plus "DioDict5/" gives
     * "/sdcard/DioDict5/".
     */
    fun getDBFullPath(): String {
        return rootPath + dbFolder
    }

    /**
     * Picks the base URL by region and appends the release folder; with the default empty folder
     * the result is just the base URL.
     */
    fun getDBServerURL(isKoreanIp: Boolean): String {
        val serverPath = if (isKoreanIp) Define.DB_SERVER_PATH_KOR else Define.DB_SERVER_PATH
        return serverPath + DB_SERVER_PATH_RELEASE_FOLDER
    }

    fun getDHWRKeyPath(): String {
        return getDHWRResourcePath() + Define.DHWR_KEY_FILE
    }

    fun getDHWRResourcePath(): String {
        return getDBFullPath() + dhwrResourceFolder
    }

    /**
     * Uses the external storage path directly rather than rootPath, so setRootPath does not change
     * this result.
     */
    fun getDatabasePath(): String {
        return Define.EXTERNAL_STORAGE_PATH + dbFolder
    }

    /**
     * With defaults gives "<root>DioDict5/DB/"; after setDictionaryDBFolderName(null) it equals
     * getDBFullPath().
     */
    fun getDictDBPath(): String {
        return getDBFullPath() + dictionaryDBFolder
    }

    /**
     * Downloads mirror the local layout one level deeper, e.g. "<root>DioDict5/downloads/DB/" for
     * dictionaries.
     */
    fun getDownloadDBFullPath(): String {
        return rootPath + dbFolder + downloadsFolder
    }

    fun getDownloadDHWRResourcePath(): String {
        return getDownloadDBFullPath() + dhwrResourceFolder
    }

    fun getDownloadDictDBPath(): String {
        return getDownloadDBFullPath() + dictionaryDBFolder
    }

    fun getDownloadLemmaDBFullPath(): String {
        return getDownloadDBFullPath() + lemmaRootFolder
    }

    fun getDownloadSelvyTTSDBPath(): String {
        return getDownloadDBFullPath() + selvyTTSFolder
    }

    fun getLemmaDBFullPath(): String {
        return getDBFullPath() + lemmaRootFolder
    }

    fun getSelvyTTSDBPath(): String {
        return getDBFullPath() + selvyTTSFolder
    }

    /**
     * Returns the DB folder itself; spellCheckDBFolder is not appended.
     */
    fun getSpellCheckDBPath(): String {
        return getDBFullPath()
    }

    fun getUpdateDHWRResourcePath(): String {
        return getUpdatesDBFullPath() + dhwrResourceFolder
    }

    fun getUpdateDictDBPath(): String {
        return getUpdatesDBFullPath() + dictionaryDBFolder
    }

    fun getUpdateLemmaDBFullPath(): String {
        return getUpdatesDBFullPath() + lemmaRootFolder
    }

    fun getUpdateSelvyTTSDBPath(): String {
        return getUpdatesDBFullPath() + selvyTTSFolder
    }

    fun getUpdatesDBFullPath(): String {
        return rootPath + dbFolder + updatesFolder
    }

    /**
     * Each call writes straight into DictSettings, so changes affect every later getter call.
     */
    class Init {
        /**
         * Adds a trailing separator when missing, e.g. "/data/app" becomes "/data/app/", so folder
         * names can be appended.
         */
        fun setRootPath(path: String) {
            DictSettings.let {
                it.rootPath = path
                if (!it.rootPath.endsWith(File.separator)) {
                    it.rootPath = it.rootPath + File.separator
                }
            }
        }

        fun setDBFolderName(path: String) {
            DictSettings.dbFolder = path
            if (!DictSettings.dbFolder.endsWith(File.separator)) {
                DictSettings.dbFolder = DictSettings.dbFolder + File.separator
            }
        }

        /**
         * Null clears the folder so dictionary paths collapse onto the DB folder; an empty string
         * instead becomes a lone separator.
         */
        fun setDictionaryDBFolderName(path: String?) {
            if (path == null) {
                DictSettings.dictionaryDBFolder = ""
            } else {
                DictSettings.dictionaryDBFolder = path
                if (!DictSettings.dictionaryDBFolder.endsWith(File.separator)) {
                    DictSettings.dictionaryDBFolder = DictSettings.dictionaryDBFolder + File.separator
                }
            }
        }

        /**
         * Stores the path as given, without separator normalization, replacing any earlier path
         * for that language.
         */
        fun setLemmaPath(lemmaLang: LemmaLang, path: String) {
            DictSettings.lemmaPath[lemmaLang] = path
        }

        //Lemma 사용은 default value 는 true임
        fun setUseLemma(usable: Boolean) {
            DictSettings.useLemma = usable
        }

        //사용할 경우 ICU 라이브러리 위치를 지정해야 함
        fun setIcuPath(path: String) {
            DictSettings.icuPath = path
        }

        fun setUseHWR(usable: Boolean) {
            DictSettings.useHWR = usable
        }

        fun setUseTTS(usable: Boolean) {
            DictSettings.useTTS = usable
        }

        fun setIsB2C(value: Boolean) {
            DictSettings.isB2C = value
        }


        fun setIsSampleDictionary(usable: Boolean) {
            DictSettings.isSampleDictionary = usable
        }

        /**
         * Appended as given to the server base URL, so any trailing slash must come from the
         * caller.
         */
        fun setDbServerPathReleaseFolder(path: String) {
            DictSettings.DB_SERVER_PATH_RELEASE_FOLDER = path
        }

        fun setSpellCheckDBFolderName(path: String) {
            DictSettings.spellCheckDBFolder = path
            if (!DictSettings.spellCheckDBFolder.endsWith(File.separator)) {
                DictSettings.spellCheckDBFolder = DictSettings.spellCheckDBFolder + File.separator
            }
        }

        fun setInAppKeyData(key: String) {
            DictSettings.KEY = key
        }
    }
}
