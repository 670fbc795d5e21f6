/*
 * Pairs a done-flag string with PickBthItemBean entries as one BaseSignInItem.
 */
package com.cmcm.pullnew.bean

class PickBthBean(
    var task_hasDone: String,
    var list: List<PickBthItemBean>
) : BaseSignInItem(5)
