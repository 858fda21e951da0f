/*
 * Assigns DBType.DEDT_OXFORD_FLTRP_ENG_CHN and appends a single data file name to fileList in the
 * object's one-time init.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_OXFORD_FLTRP_ENG_CHN : DBFileInfo() {
    init {
        dbType = DBType.DEDT_OXFORD_FLTRP_ENG_CHN
        fileList.add("OxfordEngToChnDictionaryUCS2LEFLTRPSUIDDBwH.dat")
    }
}
