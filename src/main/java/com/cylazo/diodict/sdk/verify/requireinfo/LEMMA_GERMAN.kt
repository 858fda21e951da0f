/*
 * On first access, sets the German lemma language and its folder name and appends its six lemma
 * file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_GERMAN : LemmaFileInfo() {
    init {
        language = LemmaLang.GERMAN
        languagePath = "german"
        arrayListOf(
            "german_lemma.db",
            "german_OOV.db",
            "german_postSub.db",
            "german_preSub.db",
            "german_rule.db",
            "german_ruleSub"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
