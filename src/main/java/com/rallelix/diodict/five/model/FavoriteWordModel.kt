/*
 * Holds one favourite word with its dictionary identifiers, folder and a display preview, and
 * passes it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must list the eight fields in the same order, or values land in the wrong fields.
 */
package com.rallelix.diodict.five.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Defaults of -1 for id, suid, dbType and folderId, and empty keyword, date and preview, let an
 * instance be built with no data; isEnabled defaults to false, unlike a folder.
 */
data class FavoriteWordModel(
    override var id: Int = -1,
    var keyword: String = "",
    var suid: Int = -1,
    var dbType: Int = -1,
    var folderId: Int = -1,
    override var date: String = "",
    var preview: CharSequence = "",
    override var isEnabled: Boolean = false): FavoriteModel(id, date, isEnabled), Parcelable {

    /**
     * A null string in the parcel throws through !!; preview comes back as a plain String.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(keyword)
        parcel.writeInt(suid)
        parcel.writeInt(dbType)
        parcel.writeInt(folderId)
        parcel.writeString(date)
        // Only the text of preview is written, so any styling on a CharSequence is lost in
        // transit.
        parcel.writeString(preview.toString())
        parcel.writeByte(if (isEnabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * preview is compared with its own equals, so a String and a styled CharSequence with the same
     * text may compare unequal, and a model may not equal itself after a parcel round trip.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FavoriteWordModel) return false

        return id == other.id &&
                keyword == other.keyword &&
                suid == other.suid &&
                dbType == other.dbType &&
                folderId == other.folderId &&
                date == other.date &&
                preview == other.preview &&
                isEnabled == other.isEnabled
    }

    /**
     * Uses the usual 31 multiplier over the same fields as equals, with isEnabled counted as 1 or
     * 0, so equal models hash alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + keyword.hashCode()
        result = 31 * result + suid
        result = 31 * result + dbType
        result = 31 * result + folderId
        result = 31 * result + date.hashCode()
        result = 31 * result + preview.hashCode()
        result = 31 * result + if (isEnabled) 1 else 0
        return result
    }


    companion object CREATOR : Parcelable.Creator<FavoriteWordModel> {
        override fun createFromParcel(parcel: Parcel): FavoriteWordModel {
            return FavoriteWordModel(parcel)
        }

        override fun newArray(size: Int): Array<FavoriteWordModel?> {
            return arrayOfNulls(size)
        }
    }
}
