/*
 * Wraps a mutable list of income entries of any BaseIncomeBean subtype.
 */
package com.cmcm.pullnew.bean

class InComeObjBean(
var list: MutableList<BaseIncomeBean>
)
