/*
 * Lets the user pick between publish (type 0) and only-me (type 1). The row listeners post the
 * pick as a PermissionBean and close the screen. onCreate marks the current choice from the int
 * extra stored under extraKey.
 */
package com.cmcm.cmlive.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.cmcm.shorts.R

class SelectPermissionActivity : BaseActivity() {

    companion object {
        val extraKey = "permission_str"
    }

    /**
     * This is an inner class, so each instance needs an activity, which is why the listeners
     * create it through activity.PermissionBean.
     */
    inner class PermissionBean(var permissionType: Int, var title: String) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_permission)

        var selectedView: ImageView
        var unSelectedView: ImageView
        // Only 1 selects only-me; a missing extra defaults to 0, and that or any other value marks
        // publish.
        if (intent.getIntExtra(extraKey, 0) == 1) {
            selectedView = findViewById(R.id.me_selected)
            selectedView.visibility = View.VISIBLE
            unSelectedView = findViewById(R.id.publish_selected)
        } else {
            unSelectedView = findViewById(R.id.me_selected)
            selectedView = findViewById(R.id.publish_selected)
            selectedView.visibility = View.VISIBLE
        }

        unSelectedView.visibility = View.GONE

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(CloseClickListener(this))
        findViewById<RelativeLayout>(R.id.rl_publish_click).setOnClickListener(PublishClickListener(this))
        findViewById<RelativeLayout>(R.id.rl_to_me_click).setOnClickListener(OnlyMeClickListener(this))

    }

}
