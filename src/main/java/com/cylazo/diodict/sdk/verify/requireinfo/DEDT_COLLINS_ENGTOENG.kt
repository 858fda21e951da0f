/*
 * Pairs DBType.DEDT_COLLINS_ENGTOENG with its single required data file name, set once in the
 * singleton's init block.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_COLLINS_ENGTOENG : DBFileInfo() {
    init {
        dbType = DBType.DEDT_COLLINS_ENGTOENG
        fileList.add("CollinsEngToEngDictionaryUCS2LESUIDDBwH.dat")
    }
}
