/*
 * Defines the Korean lemma resources as a singleton, filled once when first accessed: the Korean
 * language tag, the "korean" subfolder, nine named dictionary and config files, and the shared ICU
 * data file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_KOREAN : LemmaFileInfo() {
    init {
        language = LemmaLang.KOREAN
        languagePath = "korean"
        fileList.addAll(
            arrayListOf(
                "bigram.dic",
                "ham-asp.dic",
                "ham-cnn.dic",
                "ham-cnn.s3",
                "ham-rma.dic",
                "ham-usr.dic",
                "hangul.dic",
                "KLT2000.ini",
                "stopword.dic"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
