/*
 * Defines the Swedish lemma resources as a singleton, filled once when first accessed: the Swedish
 * language tag, the "swedish" subfolder, six swedish_-prefixed file names, and the shared ICU data
 * file.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo
import com.rallelix.diodict.common.define.lang.LemmaLang

object LEMMA_SWEDISH : LemmaFileInfo() {
    init {
        language = LemmaLang.SWEDISH
        languagePath = "swedish"
        fileList.addAll(
            arrayListOf(
                "swedish_lemma.db",
                "swedish_OOV.db",
                "swedish_postSub.db",
                "swedish_preSub.db",
                "swedish_rule.db",
                "swedish_ruleSub"
            )
        )
        commonICU = "icudt52l.dat"
    }
}
