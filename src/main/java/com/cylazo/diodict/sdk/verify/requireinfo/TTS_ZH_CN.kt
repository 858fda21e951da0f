/*
 * Declares the Chinese (ZH_CN) TTS requirement as a singleton holding TTSLang.ZH_CN, the path
 * string zh_cn and 25 relative file paths.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.TTSFileInfo
import com.rallelix.diodict.common.define.lang.TTSLang

object TTS_ZH_CN : TTSFileInfo() {
    init {
        language = TTSLang.ZH_CN
        languagePath = "zh_cn"

        // Here config/config.0 comes after the chi_* entries instead of leading the list. It
        // shares that relative name with the Korean list, so a bare relative path does not
        // identify the language. The list still ends with the shared key file.
        fileList.addAll(
            arrayListOf<String>(
                "chi_dict/ChiDict.bin",
                "chi_dict/ChiDict.FST",
                "chi_dict/ChiHZP.bin",
                "chi_dict/ChiHZP.FST",
                "chi_dict/ChiSeg.bin",
                "chi_dict/ChiSeg.FST",
                "chi_dict/ChiT2S.bin",
                "chi_dict/ChiTagR.bin",
                "chi_dict/ChiTagR.FST",
                "chi_dict/ChiTagS.bin",
                "chi_dict/ChiUserDict.txt",
                "chi_dict/chunking_rules.txt",
                "chi_pros/chiprd.bin0",
                "chi_table/cdb1.0",
                "chi_table/cdb2.0",
                "chi_table/eff.db",
                "chi_table/xd.0",
                "config/config.0",
                "stddb13.xin30.20150210/TTSDBAB.xin",
                "stddb13.xin30.20150210/TTSDBCC.xin",
                "stddb13.xin30.20150210/TTSDBFF.xin",
                "stddb13.xin30.20150210/TTSDBHH.xin",
                "stddb13.xin30.20150210/TTSDBJJ.xin",
                "stddb13.xin30.20150210/TTSDBNN.xin",
                "18_diodict5_pttsE.key"
            )
        )
    }


}
