/*
 * Defines the Spanish lemma resources as a singleton, filled once when first accessed: the Spanish
 * language tag, the "spanish" subfolder, six spanish_-prefixed file names, and the shared ICU data
 * file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_SPANISH : LemmaFileInfo() {
    init {
        language = LemmaLang.SPANISH
        languagePath = "spanish"
        fileList.addAll(
            arrayListOf(
                "spanish_lemma.db",
                "spanish_OOV.db",
                "spanish_postSub.db",
                "spanish_preSub.db",
                "spanish_rule.db",
                "spanish_ruleSub.db"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
