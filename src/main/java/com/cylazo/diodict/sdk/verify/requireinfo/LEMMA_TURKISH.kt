/*
 * Defines the Turkish lemma resources as a singleton, filled once when first accessed: the Turkish
 * language tag, the "turkish" subfolder, six turkish_-prefixed file names, and the shared ICU data
 * file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_TURKISH : LemmaFileInfo() {
    init {
        language = LemmaLang.TURKISH
        languagePath = "turkish"
        fileList.addAll(
            arrayListOf(
                "turkish_lemma.db",
                "turkish_OOV.db",
                "turkish_postSub.db",
                "turkish_preSub.db",
                "turkish_rule.db",
                "turkish_ruleSub"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
