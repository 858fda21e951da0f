/*
 * On first access, sets the Indonesian lemma language and its folder name "indonesian" and appends
 * its six lemma file names to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_INDONESIAN : LemmaFileInfo() {
    init {
        language = LemmaLang.INDONESIAN
        languagePath = "indonesian"
        arrayListOf(
            "indonesian_lemma.db",
            "indonesian_OOV.db",
            "indonesian_postSub.db",
            "indonesian_preSub.db",
            "indonesian_rule.db",
            "indonesian_ruleSub"
        ).let { fileList.addAll(it) }

        // Stored in commonICU rather than fileList, so it stays apart from the per-language names.
        commonICU = "icudt52l.dat"
    }
}
