/*
 * Holds one dictionary search result (dictionary type, keyword and unique id) and carries it
 * across Android Parcel boundaries. Writing and reading use the same field order: type as its int
 * value, then keyword, then id. CREATOR rebuilds items through the private parcel constructor.
 */
package com.cylazo.diodict.sdk

import android.os.Parcel
import android.os.Parcelable

import com.rallelix.diodict.common.define.powersearch.DBType

class SDKWordListItem : Parcelable {
    /**
     * dict db type
     */
    var dbType: DBType = DBType.DEDT_MAX
        private set
    /**
     * 고유 suid
     */
    var uniqueId: Int = -1
        private set
    /**
     * 검색 키워드
     */
    var keyword: String? = null
        private set

    private constructor(parcel: Parcel) {
        readFromParcel(parcel)
    }

    /**
     * DioDictSDK builds these from engine WordListItems, copying dbType, keyword and suid.
     */
    constructor(dbType: DBType, keyword: String, uniqueId: Int) {
        this.dbType = dbType
        this.keyword = keyword
        this.uniqueId = uniqueId
    }

    override fun describeContents(): Int {
        return 0
    }

    fun readFromParcel(parcel: Parcel) {
        // Reads must follow writeToParcel's order; an int that maps to no DBType throws at the !!
        // check.
        dbType = DBType.fromValue(parcel.readInt())!!
        keyword = parcel.readString()
        uniqueId = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(dbType.value)
        dest.writeString(keyword)
        dest.writeInt(uniqueId)
    }

    companion object CREATOR : Parcelable.Creator<SDKWordListItem> {
        override fun createFromParcel(parcel: Parcel): SDKWordListItem {
            return SDKWordListItem(parcel)
        }

        override fun newArray(size: Int): Array<SDKWordListItem?> {
            return arrayOfNulls(size)
        }
    }
}
