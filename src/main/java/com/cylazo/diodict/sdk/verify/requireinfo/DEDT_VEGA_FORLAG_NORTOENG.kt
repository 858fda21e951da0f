/*
 * Ties this singleton to DBType.DEDT_VEGA_FORLAG_NORTOENG and, on first access, appends its one
 * data file name to fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_VEGA_FORLAG_NORTOENG : DBFileInfo() {
    init {
        dbType = DBType.DEDT_VEGA_FORLAG_NORTOENG
        fileList.add("VegaForlagNOToEngDictionaryUCS2LESUIDDBwH.dat")
    }
}
