/*
 * Ties this singleton to DBType.DEDT_VOX_SPNTOENG and, on first access, appends one data file name
 * to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_VOX_SPNTOENG : DBFileInfo() {
    init {
        dbType = DBType.DEDT_VOX_SPNTOENG
        fileList.add("VOXEspToEngDictionaryUCS2LESUIDDBwH.dat")
    }
}
