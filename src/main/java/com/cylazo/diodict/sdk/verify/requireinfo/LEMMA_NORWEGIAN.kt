/*
 * Defines the Norwegian lemma resources as a singleton, filled once when first accessed: the
 * Norwegian language tag, the "norwegian" subfolder, six norwegian_-prefixed file names, and the
 * shared ICU data file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_NORWEGIAN : LemmaFileInfo() {
    init {
        language = LemmaLang.NORWEGIAN
        languagePath = "norwegian"
        fileList.addAll(
            arrayListOf(
                "norwegian_lemma.db",
                "norwegian_OOV.db",
                "norwegian_postSub.db",
                "norwegian_preSub.db",
                "norwegian_rule.db",
                "norwegian_ruleSub"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
