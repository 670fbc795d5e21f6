package com.cmcm.pullnew.bean

/**
 * One row of the income list; type is the adapter's view type for the row.
 */
open class BaseIncomeBean {
    var type: Int = 0
}
