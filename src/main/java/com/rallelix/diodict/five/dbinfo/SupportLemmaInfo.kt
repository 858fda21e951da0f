/*
 * Adds five LemmaLang values (English, Korean, Japanese, Chinese, Spanish) through the inherited
 * add, once, when the singleton is first accessed.
 */
package com.rallelix.diodict.five.dbinfo

import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.iadapter.AbstractSupportInfo

//원형 복원 지원 언어 정보.
object SupportLemmaInfo : AbstractSupportInfo<LemmaLang>() {

    init {
        add(LemmaLang.ENGLISH)
        add(LemmaLang.KOREAN)
        add(LemmaLang.JAPANESE)
        add(LemmaLang.CHINESE)
        add(LemmaLang.SPANISH)
    }
}
