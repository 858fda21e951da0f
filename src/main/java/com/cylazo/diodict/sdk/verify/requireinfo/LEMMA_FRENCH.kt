/*
 * On first access, sets the French lemma language and its folder name and appends its six lemma
 * file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_FRENCH : LemmaFileInfo() {
    init {
        language = LemmaLang.FRENCH
        languagePath = "french"
        arrayListOf(
            "french_lemma.db",
            "french_OOV.db",
            "french_postSub.db",
            "french_preSub.db",
            "french_rule.db",
            "french_ruleSub"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
