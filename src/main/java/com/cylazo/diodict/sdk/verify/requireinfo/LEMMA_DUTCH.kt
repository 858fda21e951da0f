/*
 * On first access, sets the Dutch lemma language and its folder name and appends its six lemma
 * file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_DUTCH : LemmaFileInfo() {
    init {
        language = LemmaLang.DUTCH
        languagePath = "dutch"
        arrayListOf(
            "dutch_lemma.db",
            "dutch_OOV.db",
            "dutch_postSub.db",
            "dutch_preSub.db",
            "dutch_rule.db",
            "dutch_ruleSub"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
