/*
 * Hosts one DayTaskFragment and hands it the launch source passed to start(), reusing the fragment
 * the system restores after recreation so it is not added twice. Activity results and window focus
 * changes are forwarded to the fragment and to focusListener.
 */
package com.cmcm.pullnew.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cmcm.doNothing
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.pullnew.fragment.DayTaskFragment
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils

class DayTaskActivity : BaseActivity() {

    private lateinit var dayTaskFragment: DayTaskFragment

    companion object {
        val SOURCE_FEED = 1
        val SOURCE_PROFILE = 2
        val SOURCE_CHAT = 3
        private const val SOURCE_UNKNOWN = 4
        val SOURCE_SHARE = 5
        val SOURCE_PUSH = 6
        val AUTO_CLOSE_DELAY_MS = 2000
        /**
         * Converted from 100 dp to pixels once, when the companion object first loads.
         */
        val PULL_HEIGHT = DimenUtils.dpToPx(100f).toFloat()

        fun start(context: Context, pageFrom: Int) {
            val intent = Intent(context, DayTaskActivity::class.java)
            intent.putExtra("extra_pagefrom", pageFrom)
            context.startActivity(intent)
        }
    }

    interface OnWindowFocusChange {
        fun onFocusChanged(isFocused: Boolean)
    }

    /**
     * Single optional listener; while null, focus changes are ignored.
     */
    var focusListener: OnWindowFocusChange? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_day_task)

        // Defaults to 0, which matches none of the SOURCE_ constants, when the intent lacks the
        // extra.
        val intExtra = intent.getIntExtra("extra_pagefrom", 0)
        doNothing()

        val restored = supportFragmentManager.findFragmentById(R.id.actDayTaskFlContainer) as? DayTaskFragment
        if (restored != null) {
            dayTaskFragment = restored
            // Returning early avoids adding a duplicate fragment; the lateinit field is still set,
            // which onActivityResult needs.
            return
        }
        dayTaskFragment = DayTaskFragment()
        val bundle = Bundle()
        bundle.putInt("extra_pagefrom", intExtra)
        dayTaskFragment.arguments = bundle
        supportFragmentManager.beginTransaction().add(R.id.actDayTaskFlContainer, dayTaskFragment)
                .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        dayTaskFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        focusListener?.onFocusChanged(hasFocus)
    }
}
