/*
 * Daily task row tagged TYPE_TASK_ITEM. It flattens its twelve fields into a Parcel and rebuilds
 * them through CREATOR and the Parcel constructor. The write order in writeToParcel and the read
 * order in that constructor must stay identical, because each read takes the next value in the
 * parcel.
 */
package com.cmcm.pullnew.bean

import android.os.Parcel
import android.os.Parcelable

class DayTaskBean(
        //每日任务类型ID
        val type_id: String,
        val name: String,
        var finish_status: Int,//任务完成状态
        val threshold: Int,
        val day_limit: Int,
        var day_count: Int,//累计完成次数
        val money_value: String,
        val description_primary: String,
        val description_secondary: String,
        var description_button: String,//按钮文字
        val jump: Int,//跳转 1 首页 2 个人中心 3收入记录
        val symbol: String//金额单位
) : BaseSignInItem(BaseSignInItem.TYPE_TASK_ITEM), Parcelable {
    companion object {
        /**
         * Named values for the jump field.
         */
        const val JUMP_HOME = 1
        const val JUMP_PERSON = 2
        const val JUMP_RECORD = 3
        @JvmField
        val CREATOR = object : Parcelable.Creator<DayTaskBean> {
            override fun createFromParcel(parcel: Parcel) = DayTaskBean(parcel)
            override fun newArray(size: Int): Array<DayTaskBean?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in writeToParcel order: two strings, then four ints (finish_status, threshold,
     * day_limit, day_count), four strings, one int, and one string.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()
    )

    override fun describeContents() = 0
    /**
     * The base type is not written, because the constructor always sets TYPE_TASK_ITEM. A parcel
     * holds only the twelve fields.
     */
    override fun writeToParcel(dest: Parcel, flag: Int) {
        dest.writeString(type_id)
        dest.writeString(name)
        dest.writeInt(finish_status)
        dest.writeInt(threshold)
        dest.writeInt(day_limit)
        dest.writeInt(day_count)
        dest.writeString(money_value)
        dest.writeString(description_primary)
        dest.writeString(description_secondary)
        dest.writeString(description_button)
        dest.writeInt(jump)
        dest.writeString(symbol)
    }
}
