/*
 * Holds a privilege status code, the remaining and total durations in seconds, and a coc string.
 * It implements Parcelable so it can be passed through Android Parcels. writeToParcel and the
 * Parcel constructor must use the same field order, or the values come back in the wrong fields.
 */
package com.cmcm.prerogative.bean

import android.os.Parcel
import android.os.Parcelable

class PrerogativeState(
        var status: Int,
        var lastsec: Long, //s
        var allsec: Long,  //s
        var coc: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(status)
        dest.writeLong(lastsec)
        dest.writeLong(allsec)
        dest.writeString(coc)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PrerogativeState> = object : Parcelable.Creator<PrerogativeState> {
            override fun createFromParcel(source: Parcel): PrerogativeState {
                return PrerogativeState(source)
            }

            override fun newArray(size: Int): Array<PrerogativeState?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them, and turns a null coc into an
     * empty string.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readLong(),
            source.readLong(),
            source.readString() ?: ""
    )
}
