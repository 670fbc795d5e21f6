/*
 * Adds nullable invite code, today, total and rate strings to BaseIncomeBean.
 */
package com.cmcm.pullnew.bean

class TopIncomeBean : BaseIncomeBean() {
    var invitecode: String? = null
    var money_today: String? = null
    var money_total: String? = null
    var rate : String?=null
}
