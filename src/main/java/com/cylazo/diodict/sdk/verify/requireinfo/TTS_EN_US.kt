/*
 * Declares the English (EN_US) TTS requirement as a singleton holding TTSLang.EN_US, the path
 * string en_us and 23 relative file paths, all set once when the object is first referenced.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.TTSFileInfo
import com.rallelix.diodict.common.define.lang.TTSLang

/**
 * Kotlin runs this init block once, after the TTSFileInfo constructor has finished, so fileList
 * must already exist when addAll is called.
 */
object TTS_EN_US : TTSFileInfo() {
    init {
        language = TTSLang.EN_US
        languagePath = "en_us"

        // Entries are appended in the order written, and the last one, the key file, ends each of
        // the four requirement lists with the same name.
        fileList.addAll(
            arrayListOf<String>(
                "config/config.4",
                "config/config.opt",
                "eng_dict/eng2pacc.bin",
                "eng_dict/eng2ptree.bin",
                "eng_dict/EngAnalDict.bin",
                "eng_dict/EngAnalDict.FST",
                "eng_dict/EngBreakWD.FST",
                "eng_dict/EngProb_bi.bin",
                "eng_dict/EngProb_lex.bin",
                "eng_dict/EngProb_lex.FST",
                "eng_dict/EngPron.bin",
                "eng_dict/EngPron.FST",
                "eng_dict/EngUserDict.txt",
                "eng_pros/engprd.bin4",
                "eng_table/eff.db",
                "eng_table/xd.4",
                "stddb13.ana30.20090820/TTSDBAB.ana",
                "stddb13.ana30.20090820/TTSDBCC.ana",
                "stddb13.ana30.20090820/TTSDBFF.ana",
                "stddb13.ana30.20090820/TTSDBHH.ana",
                "stddb13.ana30.20090820/TTSDBJJ.ana",
                "stddb13.ana30.20090820/TTSDBNN.ana",
                "18_diodict5_pttsE.key"
            )
        )
    }


}
