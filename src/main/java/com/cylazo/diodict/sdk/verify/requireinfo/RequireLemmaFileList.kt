/*
 * Lists the nineteen lemma resource descriptors in a fixed order as one process-wide mutable list.
 * Adding an object such as LEMMA_KOREAN runs its init block first, so its file names are already
 * filled when it enters the list.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.LemmaFileInfo

object RequireLemmaFileList : ArrayList<LemmaFileInfo>() {
    init {
        add(LEMMA_CHINESE)
        add(LEMMA_ENGLISH)
        add(LEMMA_JAPANESE)
        add(LEMMA_KOREAN)
        add(LEMMA_SPANISH)
        add(LEMMA_DANISH)
        add(LEMMA_DUTCH)
        add(LEMMA_FRENCH)
        add(LEMMA_GERMAN)
        add(LEMMA_GREEK)
        add(LEMMA_INDONESIAN)
        add(LEMMA_ITALIAN)
        add(LEMMA_NORWEGIAN)
        add(LEMMA_POLISH)
        add(LEMMA_PORTUGUESE)
        add(LEMMA_RUSSIAN)
        add(LEMMA_SWEDISH)
        add(LEMMA_TURKISH)
        add(LEMMA_UKRAINIAN)
    }
}
