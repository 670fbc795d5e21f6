/*
 * Income list entry for the footer row, with a nullable invite code.
 */
package com.cmcm.pullnew.bean

/**
 * 进入详细收入的footer bean
 */
class FooterIncomeBean : BaseIncomeBean() {
    var invitecode: String? = null
}
