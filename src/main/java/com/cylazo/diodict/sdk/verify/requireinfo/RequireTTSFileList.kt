/*
 * Gathers the four per-language TTS requirement objects into one shared list, in insertion order.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.TTSFileInfo

object RequireTTSFileList : ArrayList<TTSFileInfo>() {
    init {
        add(TTS_EN_US)
        add(TTS_JA_JP)
        add(TTS_KO_KR)
        add(TTS_ZH_CN)
    }
}
