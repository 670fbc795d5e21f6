/*
 * Base payload type for XBean and XListData; it writes nothing to a Parcel and reads nothing back,
 * so subclasses that carry fields must add both directions themselves.
 */
package com.welsalia.xbean

import android.os.Parcel
import android.os.Parcelable

open class XData() : Parcelable {
    constructor(parcel: Parcel) : this() {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }


    companion object CREATOR : Parcelable.Creator<XData> {
        override fun createFromParcel(parcel: Parcel): XData {
            return XData(parcel)
        }

        override fun newArray(size: Int): Array<XData?> {
            return arrayOfNulls(size)
        }
    }
}
