/*
 * Holds one dictionary's catalog record. Each constructor argument is assigned to a mutable
 * property of the same type, so any field can change after construction. The updatable and checked
 * flags stay plain Ints, and the name and logo are Int values too.
 */
package com.rallelix.diodict.common.datainfo

import com.rallelix.diodict.common.define.powersearch.DBType

class DictionaryEntry(
    inAppId: String,
    sortOrder: Int,
    isUpdatable: Int,
    isChecked: Int,
    sourceLanguageDBType: DBType,
    targetLanguageDBType: DBType,
    dictName: Int,
    dictPrice: String,
    logo: Int,
    descriptionUrl: String
) {
    var mInAppId: String = inAppId
    var mSortOrder: Int = sortOrder
    var mIsUpdatable: Int = isUpdatable
    var mIsChecked: Int = isChecked
    var mSourceLanguageDBType: DBType = sourceLanguageDBType
    var mTargetLanguageDBType: DBType = targetLanguageDBType
    var mDictName: Int = dictName
    var mDictPrice: String = dictPrice
    var vendorLogo: Int = logo
    var dictDescriptionUrl: String = descriptionUrl
}
