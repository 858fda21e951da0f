/*
 * Wraps the single DHWR_FILELIST descriptor in a one-element list.
 */
package com.cylazo.diodict.sdk.verify.requireinfo

import com.cylazo.diodict.sdk.verify.fileinfo.DHWRFileInfo

object RequireDHWRFileList : ArrayList<DHWRFileInfo>() {
    init {
        add(DHWR_FILELIST)
    }
}
