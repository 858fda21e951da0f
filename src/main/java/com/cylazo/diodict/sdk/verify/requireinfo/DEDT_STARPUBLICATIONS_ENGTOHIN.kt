/*
 * Ties this singleton to DBType.DEDT_STARPUBLICATIONS_ENGTOHIN and, on first access, appends its
 * one dictionary data file name to the inherited fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_STARPUBLICATIONS_ENGTOHIN : DBFileInfo() {
    init {
        dbType = DBType.DEDT_STARPUBLICATIONS_ENGTOHIN
        fileList.add("StarPublicationsEngToHinDictionaryUCS2LESUIDDBwH.dat")
    }
}
