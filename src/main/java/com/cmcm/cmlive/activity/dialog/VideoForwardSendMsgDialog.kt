/*
 * Asks the user to confirm a message send in one of two modes. In the coc-shortage mode it offers
 * to open DayTaskActivity; in the price-change mode it offers to go ahead through
 * VideoForwardDialog.sendRequest. updateContent sets the mode and texts, and both buttons branch
 * on that mode. The message is HTML with a drawable id as an image source, which the image getter
 * turns back into a drawable.
 */
package com.cmcm.cmlive.activity.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.cmcm.privatemessage.bean.ResponseMsgBean
import com.cmcm.pullnew.activity.DayTaskActivity
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils

class VideoForwardSendMsgDialog(context: Context, videoDialog: VideoForwardDialog) : Dialog(context, R.style.pull_comment_dialog) {
    private val videoDialog = videoDialog
    /**
     * Starts at 0, which matches neither mode, so until updateContent runs both buttons only
     * dismiss.
     */
    private var type = 0


    companion object {
        private const val TYPE_NOT_ENOUGH = 300
        private const val TYPE_COC_CHANGE = 400

        /**
         * Expose the mode values to callers of updateContent.
         */
        public fun getTypeNotEnough() = TYPE_NOT_ENOUGH
        public fun getTypeCocChange() = TYPE_COC_CHANGE

    }

    init {
        setContentView(R.layout.layout_sendmsg_confirm_dialog)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER_VERTICAL)
        // With the window focusable, this flag means it does not need to interact with the input
        // method.
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.later_btn).setOnClickListener {
            dismiss()
            // Only the price-change mode reports the decline, as result 2.
            if (type == TYPE_COC_CHANGE) {
                videoDialog.reportResult(2)
            }
        }

        findViewById<TextView>(R.id.go_btn).setOnClickListener {
            when {
                type == TYPE_NOT_ENOUGH -> {
                    DayTaskActivity.start(getContext(), DayTaskActivity.SOURCE_PUSH)
                }
                type == TYPE_COC_CHANGE -> {
                    videoDialog.sendRequest()
                }
            }
            dismiss()
        }
    }



    fun updateContent(iType: Int, resBean: ResponseMsgBean) {
        this.type = iType
        // Any type other than TYPE_NOT_ENOUGH gets the price-change texts, and the title is set
        // only in the shortage mode.
        findViewById<TextView>(R.id.confirm_content).text = Html.fromHtml(when {
            type == TYPE_NOT_ENOUGH -> {
                findViewById<TextView>(R.id.confirm_title).text = (context.resources?.getString(R.string.send_msg_not_enouth_title))
                findViewById<TextView>(R.id.later_btn).text = (context.resources?.getString(R.string.send_msg_not_enouth_later))
                findViewById<TextView>(R.id.go_btn).text = (context.resources?.getString(R.string.send_msg_not_enouth_start))
                // The drawable id is passed as a number format argument, and an image source built
                // from it reaches createImageGetter as that number.
                context.resources?.getString(R.string.send_msg_confirm_content, R.drawable.buy_life_coc_icon, resBean.coc_own, resBean.coc_need)
            }
            else -> {
                findViewById<TextView>(R.id.later_btn).text = (context.resources?.getString(R.string.send_msg_coc_change_content_no))
                findViewById<TextView>(R.id.go_btn).text = (context.resources?.getString(R.string.send_msg_coc_change_content_yes))
                context.resources?.getString(R.string.send_msg_coc_change_content, R.drawable.buy_life_coc_icon, resBean.coc, resBean.coc_all)
            }
        }, createImageGetter(), null)
    }




    private fun createImageGetter(): Html.ImageGetter? {
        // Parses the source as a resource id and sizes the drawable to 12dp square.
        return Html.ImageGetter { source ->
            context.resources.getDrawable(source.toInt())?.apply {
                setBounds(0, 0, DimenUtils.dpToPx(12F), DimenUtils.dpToPx(12F))
            }
            }
        }


    /**
     * Prevents a second show when this is called repeatedly.
     */
    fun showIfNotShowing() {
        if (!this.isShowing) {
            show()
        }
    }
}
