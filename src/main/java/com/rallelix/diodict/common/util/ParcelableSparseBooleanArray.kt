/*
 * Lets a SparseBooleanArray be written to and rebuilt from a Parcel. writeToParcel stores the
 * values and keys as two parallel arrays, values first. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order and appends each pair.
 */
package com.rallelix.diodict.common.util

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseBooleanArray

class ParcelableSparseBooleanArray : SparseBooleanArray, Parcelable {

    constructor() {

    }

    constructor(parcel: Parcel): super() {
        val booleans: BooleanArray? = parcel.createBooleanArray()
        val ints: IntArray? = parcel.createIntArray()
        // Entry i pairs ints[i] with booleans[i]; keys arrive in the ascending order keyAt gave
        // them, so append adds each at the end.
        for (i in booleans!!.indices) {
            append(ints!![i], booleans[i])
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val booleans = BooleanArray(size())
        val ints = IntArray(size())
        for (i in 0 until size()) {
            booleans[i] = valueAt(i)
            ints[i] = keyAt(i)
        }
        parcel.writeBooleanArray(booleans)
        parcel.writeIntArray(ints)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ParcelableSparseBooleanArray> {
        override fun createFromParcel(parcel: Parcel): ParcelableSparseBooleanArray {
            return ParcelableSparseBooleanArray(parcel)
        }

        override fun newArray(size: Int): Array<ParcelableSparseBooleanArray?> {
            return arrayOfNulls(size)
        }
    }
}
