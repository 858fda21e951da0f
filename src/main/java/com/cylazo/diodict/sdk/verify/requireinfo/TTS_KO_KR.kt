/*
 * Declares the Korean (KO_KR) TTS requirement as a singleton holding TTSLang.KO_KR, the path
 * string ko_kr and 49 relative file paths, which makes it the longest of the four lists.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.TTSFileInfo
import com.rallelix.diodict.common.define.lang.TTSLang

/**
 * Like the other three objects, its init runs only once per class loading, so the addAll below
 * never adds duplicates when the object is accessed again.
 */
object TTS_KO_KR : TTSFileInfo() {
    init {
        language = TTSLang.KO_KR
        // This is set before fileList is filled, but nothing in this block reads it, so the order
        // of these assignments does not change the list.
        languagePath = "ko_kr"

        // Several entries carry a .new suffix. The stddb13 folder here also has a seventh file,
        // zdb.inf, which the other languages' database folders lack, so each name must be listed
        // exactly as written.
        fileList.addAll(
            arrayListOf<String>(
                "config/config.0",
                "dict/0pronB.dat.new",
                "dict/pronsd0.dat.new",
                "dict/pronsd0.FST",
                "dict/pronsd1.dat.new",
                "dict/pronsd1.FST",
                "dict/pron_new.dat.new",
                "dict/pron_new.FST",
                "dict/sysuser.dic",
                "kmorphdic/CnxtUniProb.dat.new",
                "kmorphdic/CnxtUniProb.idx",
                "kmorphdic/Connect.dat.new",
                "kmorphdic/Connect.FST",
                "kmorphdic/Connect.idx",
                "kmorphdic/name.dat.new",
                "kmorphdic/name.FST",
                "kmorphdic/post.dat",
                "kmorphdic/pre.dat.new",
                "kmorphdic/pre.FST",
                "kmorphdic/sait.dat.new",
                "kmorphdic/sait.FST",
                "kor_effdb/effectdata/e1.enc",
                "kor_effdb/effectdata/e2.enc",
                "kor_effdb/effectdata/e3.enc",
                "kor_effdb/effectidx.txt",
                "kor_pros/korprd.bin0",
                "kor_userdic/user.dic",
                "prsc/bigram.idx",
                "prsc/casef.dat.new",
                "prsc/casef.FST",
                "prsc/grammar.idx",
                "prsc/sm_dic.dat.new",
                "prsc/sm_dic.FST",
                "stddb13.lyj30.20080423/TTSDBAB.lyj",
                "stddb13.lyj30.20080423/TTSDBCC.lyj",
                "stddb13.lyj30.20080423/TTSDBFF.lyj",
                "stddb13.lyj30.20080423/TTSDBHH.lyj",
                "stddb13.lyj30.20080423/TTSDBJJ.lyj",
                "stddb13.lyj30.20080423/TTSDBNN.lyj",
                "stddb13.lyj30.20080423/zdb.inf",
                "table/0.cdb1",
                "table/0.cdb2",
                "table/cdp.dat.new",
                "table/eff.db",
                "table/english.bg",
                "table/VH.tbl0",
                "table/VV.tbl0",
                "table/xd.0",
                "18_diodict5_pttsE.key"
            )
        )
    }


}
