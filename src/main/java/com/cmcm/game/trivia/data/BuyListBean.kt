/*
 * Holds a parsed lives price list: self_money, the money unit fields and one ItemBean for each
 * life count and price.
 */
package com.cmcm.game.trivia.data

class BuyListBean {
    var selfMoney: String = ""
    var moneyUnit: Int = 0
    var moneyUnitText: String = ""
    var items: MutableList<ItemBean> = ArrayList()

    companion object {
        class ItemBean {
            var life: Int = 0
            var money: String = ""
        }
    }
}
