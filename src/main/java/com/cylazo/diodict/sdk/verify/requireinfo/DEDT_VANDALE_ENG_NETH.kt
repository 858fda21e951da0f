/*
 * Ties this singleton to DBType.DEDT_VANDALE_ENG_NETH and, on first access, appends its one data
 * file name to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_VANDALE_ENG_NETH : DBFileInfo() {
    init {
        dbType = DBType.DEDT_VANDALE_ENG_NETH
        fileList.add("VandaleEngToNLDictionaryUCS2LESUIDDBwH.dat")
    }
}
