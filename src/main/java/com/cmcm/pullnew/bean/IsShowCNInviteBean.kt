/*
 * Holds a Gson-parsed response: status, message and a data object with prize entries.
 */
package com.cmcm.pullnew.bean

import com.google.gson.annotations.SerializedName

data class IsShowCNInviteBean(
    var status: Int,
    var msg: String,
    @SerializedName("data")
    var data: Data

) {
    inner class Data(
        var is_show_invited_code: String,
        var prize: List<PrizeBean>
    ) {
        /**
         * Each prize keeps its amount and unit as strings, not numbers.
         */
        inner class PrizeBean(
            var money: String,
            var money_unit: String,
            var money_unit_text: String
        )
    }
}
