/*
 * Defines the Ukrainian lemma resources as a singleton, filled once when first accessed: the
 * Ukrainian language tag, the "ukrainian" subfolder, six ukrainian_-prefixed file names, and the
 * shared ICU data file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_UKRAINIAN : LemmaFileInfo() {
    init {
        language = LemmaLang.UKRAINIAN
        languagePath = "ukrainian"
        fileList.addAll(
            arrayListOf(
                "ukrainian_lemma.db",
                "ukrainian_OOV.db",
                "ukrainian_postSub.db",
                "ukrainian_preSub.db",
                "ukrainian_rule.db",
                "ukrainian_ruleSub"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
