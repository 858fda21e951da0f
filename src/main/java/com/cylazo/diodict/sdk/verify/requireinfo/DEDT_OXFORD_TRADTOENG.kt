/*
 * Assigns DEDT_OXFORD_TRADTOENG and appends two names to the inherited fileList, in order: the
 * dictionary data file first, then Oxford_CHT_ICU_Rule.dat.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_OXFORD_TRADTOENG : DBFileInfo() {
    init {
        dbType = DBType.DEDT_OXFORD_TRADTOENG
        fileList.add("OxfordTradToEngDictionaryUCS2LESUIDDBwH.dat")
        fileList.add("Oxford_CHT_ICU_Rule.dat")
    }
}
