/*
 * On first access, sets the Italian lemma language and its folder name and appends its six lemma
 * file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_ITALIAN : LemmaFileInfo() {
    init {
        language = LemmaLang.ITALIAN
        languagePath = "italian"
        arrayListOf(
            "italian_lemma.db",
            "italian_OOV.db",
            "italian_postSub.db",
            "italian_preSub.db",
            "italian_rule.db",
            "italian_ruleSub"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
