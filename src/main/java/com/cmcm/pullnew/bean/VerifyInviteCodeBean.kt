/*
 * Reply of the invite code check: status, message, owner details and money_avg.
 */
package com.cmcm.pullnew.bean

/**
 * 验证邀请码接口返回的数据实体
 */
data class VerifyInviteCodeBean(var status: Int, var message: String, var data: Data) {
    inner class Data(var owner: String, var owner_name: String, var money_avg: String)
}
