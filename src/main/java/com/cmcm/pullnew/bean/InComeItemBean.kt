/*
 * Income record entry with nullable description, time and money strings.
 */
package com.cmcm.pullnew.bean

class InComeItemBean : BaseIncomeBean() {
    var description: String? = null
    var time: String? = null
    var money: String? = null
}
