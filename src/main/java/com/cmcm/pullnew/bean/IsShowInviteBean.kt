/*
 * Gson-parsed response whose data carries an invite-code flag and average amount, both strings.
 */
package com.cmcm.pullnew.bean

import com.google.gson.annotations.SerializedName

data class IsShowInviteBean(
    var status: Int,
    var msg: String,
    @SerializedName("data")
    var data: Data

) {
    inner class Data(
        var is_show_invited_code: String,
        var money_avg: String
    )
}
