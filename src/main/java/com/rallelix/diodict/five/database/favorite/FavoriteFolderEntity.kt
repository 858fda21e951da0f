/*
 * Holds a favorites folder's id, name and date and flattens them into a Parcel. The Parcel
 * constructor reads the fields back in the same int, string, string order that writeToParcel
 * writes them, so the two must change together.
 */
package com.rallelix.diodict.five.database.favorite

import android.os.Parcel
import android.os.Parcelable

/**
 * When no id is given, the folder's id defaults to -1.
 */
data class FavoriteFolderEntity(override val id: Int = -1, var name:String, override var date:String) : FavoriteEntity(id, date), Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    ) {}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FavoriteFolderEntity> {
        override fun createFromParcel(parcel: Parcel): FavoriteFolderEntity {
            return FavoriteFolderEntity(
                parcel
            )
        }

        override fun newArray(size: Int): Array<FavoriteFolderEntity?> {
            return arrayOfNulls(size)
        }
    }
}
