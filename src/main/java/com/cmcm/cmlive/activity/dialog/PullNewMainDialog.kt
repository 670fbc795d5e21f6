/*
 * Shows an invite dialog whose message is filled from the owner's name and the average amount, and
 * whose money line shows the amount alone; the close icon and the submit button both just dismiss
 * it.
 */
package com.cmcm.cmlive.activity.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.cmcm.shorts.R

class PullNewMainDialog(mContext: Context, mOwnerName: String, mMoneyAvg: String) : Dialog(mContext, R.style.pull_new_dialog) {
    private val context = mContext
    init {
        setContentView(R.layout.pull_new_main_dialog)
        // The format arguments go name first, then amount.
        findViewById<TextView>(R.id.invite_main_dialog_text).text = mContext.resources.getString(R.string.invite_main_dialog_text, mOwnerName, mMoneyAvg)
        findViewById<TextView>(R.id.invite_main_dialog_money).text = mContext.resources.getString(R.string.invite_main_dialog_money, mMoneyAvg)
        findViewById<ImageView>(R.id.invite_main_dialog_close).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.invite_main_dialog_submit).setOnClickListener {
            dismiss()
        }
    }
}
