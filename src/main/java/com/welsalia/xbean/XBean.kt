/*
 * Wraps a response's status code, message and a typed XData payload, and moves all three through
 * an Android Parcel. writeToParcel and the Parcel constructor must agree on field order: status,
 * message, the payload's class name, then the payload, with a null name standing for no payload.
 */
package com.welsalia.xbean

import android.os.Parcel
import android.os.Parcelable

@Suppress("UNCHECKED_CAST")
open class XBean<T : XData> : Parcelable {
    var status = 0
    private var msg: String? = null
    var data: T? = null

    constructor()

    /**
     * The payload's class is loaded by its written name only to get a class loader; if loading
     * fails, the exception is printed and data stays null.
     */
    constructor(parcel: Parcel) : this() {
        status = parcel.readInt()
        msg = parcel.readString()
        val dataName = parcel.readString()
        try {
            if (dataName != null) data = parcel.readParcelable(Class.forName(dataName).classLoader) as T?
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(status)
        parcel.writeString(msg)

        data?.let {
            parcel.writeString(it::class.java.name)
            parcel.writeParcelable(it, flags)
        } ?: parcel.writeString(null)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<XBean<XData>> = object : Parcelable.Creator<XBean<XData>> {
            override fun createFromParcel(source: Parcel): XBean<XData> {
                return XBean(source)
            }

            override fun newArray(size: Int): Array<XBean<XData>?> {
                return arrayOfNulls(size)
            }
        }
    }
}
