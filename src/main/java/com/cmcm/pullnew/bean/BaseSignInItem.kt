/*
 * Parcelable list item that carries only an integer type tag. The companion constants name the
 * seven row kinds, and each subclass fixes its tag through the constructor.
 */
package com.cmcm.pullnew.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * type selects the row kind, one of the TYPE_ constants below.
 */
open class BaseSignInItem(val type: Int) : Parcelable {
    companion object {
        const val TYPE_SIGN_IN = 1
        const val TYPE_TASK_TITLE = 2
        const val TYPE_TASK_ITEM = 3
        const val TYPE_TASK_WHEEL = 4
        const val TYPE_PICK_BTC = 5
        const val TYPE_FINA_INFO = 6
        const val TYPE_DOUBLE = 7

        @JvmField
        val CREATOR: Parcelable.Creator<BaseSignInItem> = object : Parcelable.Creator<BaseSignInItem> {
            // Builds a plain BaseSignInItem from the single int, never a subclass.
            override fun createFromParcel(source: Parcel): BaseSignInItem = BaseSignInItem(source)
            override fun newArray(size: Int): Array<BaseSignInItem?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the one int that writeToParcel writes.
     */
    constructor(source: Parcel) : this(source.readInt())

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
    }
}
