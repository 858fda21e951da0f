/*
 * Ties this singleton to DBType.DEDT_WYS_ENGTOSIMP and, on first access, appends one data file
 * name to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_WYS_ENGTOSIMP : DBFileInfo() {
    init {
        dbType = DBType.DEDT_WYS_ENGTOSIMP
        fileList.add("WYSEngToSimpDictionaryUCS2LESUIDDBwH.dat")
    }
}
