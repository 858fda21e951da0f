/*
 * Ties this singleton to DBType.DEDT_STARPUBLICATIONS_URDARABICTOENG and, on first access, appends
 * its one dictionary data file name to the inherited fileList list.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DBFileInfo
import com.rallelix.diodict.common.define.powersearch.DBType

object DEDT_STARPUBLICATIONS_URDARABICTOENG : DBFileInfo() {
    init {
        dbType = DBType.DEDT_STARPUBLICATIONS_URDARABICTOENG
        fileList.add("StarPublicationsUrdArabicToEngDictionaryUCS2LESUIDDBwH.dat")
    }
}
