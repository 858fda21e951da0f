/*
 * Adds six TTSLang locales, from EN_US through VI_VN, through the inherited add, once, when the
 * singleton is first accessed.
 */
package com.rallelix.diodict.five.dbinfo

import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.iadapter.AbstractSupportInfo

//TTS 지원 언어 정보.
object SupportTTSInfo : AbstractSupportInfo<TTSLang>() {

    init {
        add(TTSLang.EN_US)
        add(TTSLang.KO_KR)
        add(TTSLang.JA_JP)
        add(TTSLang.ZH_CN)
        add(TTSLang.ES_ES)
        add(TTSLang.VI_VN)
    }
}
