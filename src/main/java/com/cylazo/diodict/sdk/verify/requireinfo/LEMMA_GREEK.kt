/*
 * On first access, sets the Greek lemma language and its folder name and appends its six lemma
 * file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_GREEK : LemmaFileInfo() {
    init {
        language = LemmaLang.GREEK
        languagePath = "greek"
        arrayListOf(
            "greek_lemma.db",
            "greek_OOV.db",
            "greek_postSub.db",
            "greek_preSub.db",
            "greek_rule.db",
            "greek_ruleSub"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
