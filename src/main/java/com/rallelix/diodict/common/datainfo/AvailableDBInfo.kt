/*
 * Keeps two mutable DictionaryEntry lists in a companion object, so all callers share them.
 */
package com.rallelix.diodict.common.datainfo

import java.util.ArrayList

class AvailableDBInfo {
    companion object {
        var mDownloadDictList: ArrayList<DictionaryEntry> = ArrayList<DictionaryEntry>()

        var mNotDownloadDictList: ArrayList<DictionaryEntry> = ArrayList<DictionaryEntry>()
    }
}
