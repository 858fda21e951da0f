package com.rallelix.diodict.five.search

import android.text.SpannableString
import com.cylazo.diodict.sdk.DioDictSDK
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.engine.utils.StringConvert
import com.rallelix.diodict.five.inapp.DictManager

/**
 * What the searches and the screens ask about the dictionaries and their entries.
 */
object SearchUtils {
    /**
     * The dictionaries searched: both directions of every checked dictionary (the sample dictionary in
     * sample mode).
     */
    fun getCheckedDictList(): List<DBType> = DictManager.getCheckedDictListDbType()

    /**
     * Both directions of every downloaded dictionary; none in sample mode.
     */
    fun getInstalledDictList(): List<DBType> = DictManager.getDownloadDictListDbType()

    /**
     * The headword to show for an entry: its keyword with the engine's symbol escapes (%U<code>?) decoded,
     * as the search lists give keywords.
     */
    fun getKeyword(keyword: String, suid: Int, dbType: DBType): String =
        StringConvert.convertByteToString(StringConvert.convertSearchWordToByte(keyword), true)

    /**
     * The entry's pronunciation as plain text: "" when the keyword already shows it, null when the entry has
     * none. The same lookup as the SDK's.
     */
    fun getPronounce(keyword: String, suid: Int, dbType: DBType): String? = DioDictSDK.getPronounce(keyword, suid, dbType)

    /**
     * The start of the entry's meaning as one line of plain text ("" when there is none), as the SDK's preview.
     */
    fun getPreviewMeaning(keyword: String, suid: Int, dbType: DBType): SpannableString =
        SpannableString(DioDictSDK.getPreview(keyword, suid, dbType))
}
