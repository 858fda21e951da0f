/*
 * Defines the Portuguese lemma resources as a singleton, filled once when first accessed: the
 * Portuguese language tag, the "portuguese" subfolder, six portuguese_-prefixed file names, and
 * the shared ICU data file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_PORTUGUESE : LemmaFileInfo() {
    init {
        language = LemmaLang.PORTUGUESE
        languagePath = "portuguese"
        fileList.addAll(
            arrayListOf(
                "portuguese_lemma.db",
                "portuguese_OOV.db",
                "portuguese_postSub.db",
                "portuguese_preSub.db",
                "portuguese_rule.db",
                "portuguese_ruleSub"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
