/*
 * On first access, sets the English lemma language and its folder name and appends its six lemma
 * file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_ENGLISH : LemmaFileInfo() {
    init {
        language = LemmaLang.ENGLISH
        languagePath = "english"
        arrayListOf(
            "english_lemma.db",
            "english_OOV.db",
            "english_postSub.db",
            "english_preSub.db",
            "english_rule.db",
            "english_ruleSub.db"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
