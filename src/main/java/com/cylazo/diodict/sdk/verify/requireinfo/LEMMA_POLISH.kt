/*
 * Defines the Polish lemma resources as a singleton, filled once when first accessed: the Polish
 * language tag, the "polish" subfolder, six polish_-prefixed file names, and the shared ICU data
 * file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_POLISH : LemmaFileInfo() {
    init {
        language = LemmaLang.POLISH
        languagePath = "polish"
        fileList.addAll(
            arrayListOf(
                "polish_lemma.db",
                "polish_OOV.db",
                "polish_postSub.db",
                "polish_preSub.db",
                "polish_rule.db",
                "polish_ruleSub"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
