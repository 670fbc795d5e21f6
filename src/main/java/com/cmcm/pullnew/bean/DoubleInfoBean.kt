/*
 * Row item tagged TYPE_DOUBLE that holds the doubling status and its rates as strings.
 */
package com.cmcm.pullnew.bean

data class DoubleInfoBean(
        var is_double: String,//是否能翻倍
        var nickname: String,
        var reword_rate: String,//翻倍提现倍数
        var progress_rate: String//翻倍成功率
) : BaseSignInItem(BaseSignInItem.TYPE_DOUBLE)
