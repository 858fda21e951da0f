/*
 * Adds three DHWRLang values (Korean, Chinese, Japanese) through the inherited add, once, when the
 * singleton is first accessed.
 */
package com.rallelix.diodict.five.dbinfo

import com.rallelix.diodict.common.define.lang.DHWRLang
import com.rallelix.diodict.common.iadapter.AbstractSupportInfo

//필기 인식 지원 언어 정보.
object SupportDHWRInfo : AbstractSupportInfo<DHWRLang>() {
    init {
        add(DHWRLang.KOREAN)
        add(DHWRLang.CHINESE)
        add(DHWRLang.JAPANESE)
    }
}
