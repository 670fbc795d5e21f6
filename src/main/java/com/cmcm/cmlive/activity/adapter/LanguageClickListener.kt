/*
 * Handles a tap on a language row: an unmarked row switches the app language and restarts the UI,
 * and a marked row does nothing.
 */
package com.cmcm.cmlive.activity.adapter

import android.view.View
import com.cm.crash.ServiceConfigManager
import com.cmcm.BloodEyeApplication
import com.cmcm.user.VideoShortActivity
import com.cmcm.util.LanguageUtil

/**
 * item_click事件
 */

internal class LanguageClickListener constructor(adapter: LanguageAdapter, marked: Boolean, position: Int) : View.OnClickListener {
    private val adapter = adapter

    // 是否已标记
    private val marked = marked

    // 标记位置
    private val position = position

    override fun onClick(v: View?) {
        // 是否选中
        if (!marked) {
            // 更新语言
            LanguageUtil.setLanguage(adapter.activity,position+1)
            // 更新语言配置
            val manager = ServiceConfigManager.getInstance(adapter.activity)
            manager.setAppLan(position+1)

            // All activities are closed and VideoShortActivity is started with type 1, so the
            // screens reload in the new language.
            BloodEyeApplication.getInstance().finishAllActivities()
            VideoShortActivity.startWithType(adapter.activity, 1)

            adapter.notifyDataSetChanged()
        }
    }

}
