/*
 * Sets dbType to DEDT_OXFORD_FLTRP_CHN_ENG, then appends two names to the inherited fileList in
 * order: the dictionary data first, then _PinStrOrder.dat.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_OXFORD_FLTRP_CHN_ENG : DBFileInfo() {
    init {
        dbType = DBType.DEDT_OXFORD_FLTRP_CHN_ENG
        fileList.add("OxfordChnToEngDictionaryUCS2LEFLTRPSUIDDBwH.dat")
        fileList.add(("_PinStrOrder.dat"))
    }
}
