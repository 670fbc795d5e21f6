/*
 * Gson-parsed response whose data holds a single voucher amount as a Double.
 */
package com.cmcm.pullnew.bean

import com.google.gson.annotations.SerializedName

data class RefreshEarnBean(
    var status: Int,
    var msg: String,
    @SerializedName("data")
    var data: Data

) {
    inner class Data(
        var money_voucher: Double
    )
}
