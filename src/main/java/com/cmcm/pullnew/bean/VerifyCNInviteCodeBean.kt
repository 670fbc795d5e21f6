/*
 * Gson-mapped reply of the CN invite code check: status, msg, and a data object with the owner and
 * a list of prize amounts with their units.
 */
package com.cmcm.pullnew.bean

import com.google.gson.annotations.SerializedName

/**
 * 验证邀请码接口返回的数据实体，含奖励列表
 */
data class VerifyCNInviteCodeBean(var status: Int, var msg: String, @SerializedName("data") var data: Data) {
    inner class Data(var owner: String, var owner_name: String, var prize: List<PrizeBean>) {
        inner class PrizeBean(var money: String, var money_unit: String, var money_unit_text: String)
    }
}
