/*
 * Holds one favourites folder and lets Android pass it between components as a Parcelable, reading
 * fields back in the order they were written.
 */
package com.rallelix.diodict.five.model

import android.os.Parcel
import android.os.Parcelable

/**
 * id defaults to -1, count to 0 and isEnabled to true.
 */
data class FavoriteFolderModel(
    override var id: Int = -1,
    var name: String,
    override var date: String,
    var count: Int = 0,
    override var isEnabled: Boolean = true): FavoriteModel(id, date, isEnabled), Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null string in the parcel
     * throws through !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(date)
        parcel.writeInt(count)
        // The boolean travels as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        parcel.writeByte(if (isEnabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares all five constructor fields, so two folders with the same id but a different count
     * are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FavoriteFolderModel) return false
        return id == other.id &&
                name == other.name &&
                date == other.date &&
                count == other.count &&
                isEnabled == other.isEnabled
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + count
        result = 31 * result + if (isEnabled) 1 else 0
        return result
    }

    /**
     * Named CREATOR so that Android's Parcelable lookup finds it as the static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<FavoriteFolderModel> {
        override fun createFromParcel(parcel: Parcel): FavoriteFolderModel {
            return FavoriteFolderModel(parcel)
        }

        override fun newArray(size: Int): Array<FavoriteFolderModel?> {
            return arrayOfNulls(size)
        }
    }
}
