/*
 * Row item tagged TYPE_FINA_INFO that holds the balance, its currency signs, the logo and the
 * dividend flag.
 */
package com.cmcm.pullnew.bean

data class FinaInfoBean(
        var money: String,
        var money_unit: String, //货币标志 比如 ️$ ￥
        var money_unit_text: String,//文字形式货币，比如 元
        var logo :String,
        var has_dividend :String//是否有分红
) : BaseSignInItem(BaseSignInItem.TYPE_FINA_INFO)
