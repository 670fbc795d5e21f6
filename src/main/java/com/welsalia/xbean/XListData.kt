/*
 * Holds one page of a paged list with its paging fields and parcels them as an XData.
 * writeToParcel emits the item count, the first item's class name, the items, then hasnext, total,
 * page and pageSize, and the Parcel constructor reads them back in that order.
 */
package com.welsalia.xbean

import android.os.Parcel
import android.os.Parcelable

open class XListData<T>() : XData() {
    var list: ArrayList<T> = arrayListOf()
    var hasnext = 0
    var total = 0
    var page = 0
    var pageSize = 0

    constructor(source: Parcel) : this() {
        try {
            val size = source.readInt()
            val beanName = source.readString()
            // A size of 0 arrives with a null class name, so Class.forName is reached only for a
            // non-empty list.
            if (size > 0) {
                source.readList(list as MutableList<Any?>, Class.forName(beanName).classLoader)
            }
            hasnext = source.readInt()
            total = source.readInt()
            page = source.readInt()
            pageSize = source.readInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the first item is checked: three Parcelable items write 3 and that item's class
        // name, while an empty list or a non-Parcelable first item takes the else branch.
        if (list.size > 0 && list[0] is Parcelable) {
            val t = list[0] as Parcelable
            dest.writeInt(list.size)
            dest.writeString(t::class.java.name)
            dest.writeList(list as List<Any?>)
        } else {
            // The reader always expects a size and a class name
            dest.writeInt(0)
            dest.writeString(null)
        }
        dest.writeInt(hasnext)
        dest.writeInt(total)
        dest.writeInt(page)
        dest.writeInt(pageSize)
    }

    /**
     * Only a hasnext of exactly 1 counts as more pages.
     */
    fun hasMore(): Boolean {
        return hasnext == 1
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<XListData<*>> = object : Parcelable.Creator<XListData<*>> {
            override fun createFromParcel(source: Parcel): XListData<*> {
                return XListData<Any>(source)
            }

            override fun newArray(size: Int): Array<XListData<*>?> {
                return arrayOfNulls(size)
            }
        }
    }
}
