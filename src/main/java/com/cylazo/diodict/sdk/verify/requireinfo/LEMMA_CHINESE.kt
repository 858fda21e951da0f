package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

/**
 * On first access, sets the Chinese lemma language and its folder name, then appends nine file
 * names, paired .bin and .FST files, to fileList.
 */
object LEMMA_CHINESE : LemmaFileInfo() {
    init {
        language = LemmaLang.CHINESE
        languagePath = "chinese"
        arrayListOf(
            "ChnDict.bin",
            "ChnDict.FST",
            "ChnHZP.bin",
            "ChnHZP.FST",
            "ChnSeg.bin",
            "ChnSeg.FST",
            "ChnTagR.bin",
            "ChnTagR.FST",
            "ChnTagS.bin"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it is not among the nine names above.
        commonICU = "icudt52l.dat"
    }
}
