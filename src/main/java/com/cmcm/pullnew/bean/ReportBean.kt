/*
 * Task report fields, all nullable, so any may be missing.
 */
package com.cmcm.pullnew.bean

data class ReportBean(
    var task_status: Int?,
    var task_type_id: String?,
    var task_toast: String?,
    var task_count: String?,
    var task_sum: String?
)
