/*
 * Exposes three report type codes and sends a shorts_task_complete tracer event with action 1, the
 * task id and a type code.
 */
package com.cmcm.pullnew.util

import com.cm.kinfoc.BaseTracerImpl

/**
 * Reports day-task completion events to the infoc tracer.
 */
object DayTaskReport {

    private const val TYPE_FIRST = 2
    private const val TYPE_SECOND = 3
    private const val TYPE_THIRD = 4

    @JvmStatic
    val firstType: Int get() = TYPE_FIRST
    @JvmStatic
    val secondType: Int get() = TYPE_SECOND
    @JvmStatic
    val thirdType: Int get() = TYPE_THIRD

    @JvmStatic
    fun reportComplete(taskId: String?, types: Int) {
        // A null taskId is sent as an empty string.
        BaseTracerImpl("shorts_task_complete")
            .put("action", 1)
            .put("taskid", taskId ?: "")
            .put("types", types)
            .report()
    }
}
