/*
 * Defines the Russian lemma resources as a singleton, filled once when first accessed: the Russian
 * language tag, the "russian" subfolder, six russian_-prefixed file names, and the shared ICU data
 * file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_RUSSIAN : LemmaFileInfo() {
    init {
        language = LemmaLang.RUSSIAN
        languagePath = "russian"
        fileList.addAll(
            arrayListOf(
                "russian_lemma.db",
                "russian_OOV.db",
                "russian_postSub.db",
                "russian_preSub.db",
                "russian_rule.db",
                "russian_ruleSub"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
