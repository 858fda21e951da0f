/*
 * On first access, adds four file names, one key file and three .hdb files, to the inherited
 * fileList.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DHWRFileInfo

object DHWR_FILELIST : DHWRFileInfo() {
    init {
        arrayListOf(
            "dhwr.key",
            "ja_JP.hdb",
            "ko_KR.hdb",
            "zh_CN.hdb"
        ).let { fileList.addAll(it) }
    }
}
