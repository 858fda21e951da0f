/*
 * Holds the fixed asset folder, data file names and server base URLs; DictSettings combines these
 * with its configurable folders to build local paths and download URLs.
 */
package com.rallelix.diodict.common.setting

import android.os.Environment

import java.io.File

object Define {
    /**
     * Read once when Define is first accessed, and always ends in a separator so folder names can
     * be appended directly.
     */
    val EXTERNAL_STORAGE_PATH: String = "${Environment.getExternalStorageDirectory().absolutePath}${File.separator}"

    //이부분은 절대 수정하지 않는다.(Asset)
    const val DB_ROOT_FOLDER_IN_ASSETS = "db"
    const val DB_SAMPLE_FILE_NAME = "Trial_NewACEEngToKorDictionaryUCS2LESUIDDBwH.dat"

    const val SPELL_CHECK_DB_FILE_NAME = "SpellCheck_EngDB.dat"

    const val LEMMA_ICU_DATA_FILE = "icudt52l.dat"
    const val OXFORD_CHN_ICU_RULE_FILE_FOR_TRAD = "Oxford_CHT_ICU_Rule.dat"
    const val OXFORD_CHN_ICU_RULE_FILE_FOR_SIMP = "_PinStrOrder.dat"

    const val DHWR_KEY_FILE = "dhwr.key"

    //DB Server Path
    const val DB_SERVER_PATH = "https://cdn.dict-files.example/db/DioDict/Android/"
    const val DB_SERVER_PATH_KOR = "https://in.cdn.dict-files.example/db/DioDict/Android/"
    const val AES_KEY = "AES_KEY_PLACEHOLDER"
}
