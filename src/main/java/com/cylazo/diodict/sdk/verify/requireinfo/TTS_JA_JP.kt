/*
 * Declares the Japanese (JA_JP) TTS requirement as a singleton holding TTSLang.JA_JP, the path
 * string ja_jp and 31 relative file paths, all set up once when the object is first referenced.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.TTSFileInfo
import com.rallelix.diodict.common.define.lang.TTSLang

/**
 * Referencing RequireTTSFileList forces this object to initialise, because that list adds it
 * during its own init block.
 */
object TTS_JA_JP : TTSFileInfo() {
    init {
        language = TTSLang.JA_JP
        languagePath = "ja_jp"

        // Unlike the English list, this one includes the three .enc files under
        // jpn_effdb/effectdata and their effectidx.txt. Names are kept with their exact case, such
        // as .FST next to .bin.
        fileList.addAll(
            arrayListOf<String>(
                "config/config.2",
                "config/config.eff",
                "jpn_dict/JapEng.bin",
                "jpn_dict/JapEng.FST",
                "jpn_dict/JapEng.tre",
                "jpn_dict/JapKJT.bin",
                "jpn_dict/JapKJT.FST",
                "jpn_dict/JapUserDict.txt",
                "jpn_dict/JpnCMX.bin",
                "jpn_dict/JpnDict.bin",
                "jpn_dict/JpnDict.FST",
                "jpn_dict/JpnPAcc.bin",
                "jpn_dict/JpnPre.bin",
                "jpn_dict/JpnWBK.bin",
                "jpn_dict/JpnWPron.bin",
                "jpn_effdb/effectdata/e1.enc",
                "jpn_effdb/effectdata/e2.enc",
                "jpn_effdb/effectdata/e3.enc",
                "jpn_effdb/effectidx.txt",
                "jpn_pros/jpnprd.bin2",
                "jpn_table/cdb1.0",
                "jpn_table/cdb2.0",
                "jpn_table/eff.db",
                "jpn_table/xd.2",
                "stddb13.oga30.20140113/TTSDBAB.oga",
                "stddb13.oga30.20140113/TTSDBCC.oga",
                "stddb13.oga30.20140113/TTSDBFF.oga",
                "stddb13.oga30.20140113/TTSDBHH.oga",
                "stddb13.oga30.20140113/TTSDBJJ.oga",
                "stddb13.oga30.20140113/TTSDBNN.oga",
                "18_diodict5_pttsE.key"
            )
        )
    }


}
