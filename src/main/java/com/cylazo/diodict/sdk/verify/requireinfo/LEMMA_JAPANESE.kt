/*
 * On first access, sets the Japanese lemma language and its folder name and appends six file
 * names, .bin, .conf and .dic, to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_JAPANESE : LemmaFileInfo() {
    init {
        language = LemmaLang.JAPANESE
        languagePath = "japanese"
        arrayListOf(
            "char.bin",
            "dicrc.conf",
            "matrix.bin",
            "mecabrc.conf",
            "sys.dic",
            "unk.dic"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
