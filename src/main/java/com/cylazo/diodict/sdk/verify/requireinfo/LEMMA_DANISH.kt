/*
 * On first access, sets the Danish lemma language and its folder name and appends its six lemma
 * file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_DANISH : LemmaFileInfo() {
    init {
        language = LemmaLang.DANISH
        languagePath = "danish"
        arrayListOf(
            "danish_lemma.db",
            "danish_OOV.db",
            "danish_postSub.db",
            "danish_preSub.db",
            "danish_rule.db",
            "danish_ruleSub"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
