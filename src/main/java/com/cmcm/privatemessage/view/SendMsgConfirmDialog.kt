/*
 * Shows a centered confirm dialog over a chat input that sends the pending text, opens the daily
 * task screen, or resends to targetId, depending on state. The caller sets state, bean, position
 * and targetId before showing it. Closing by any path other than confirm goes through the
 * overridden dismiss, which marks the bean's message as failed. Both paths call traceToastAction,
 * with "3" for confirm, "2" for close, and a third code paired with the state.
 */
package com.cmcm.privatemessage.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.cmcm.privatemessage.bean.ResponseMsgBean
import com.cmcm.pullnew.activity.DayTaskActivity
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.config.ConfigManager
import java.util.UUID

/**
 * The constructor parameter shadows the field, and init copies it in.
 */
class SendMsgConfirmDialog(context: Context, mEdit: CustomIMEditTextLayout) : Dialog(context, R.style.pull_comment_dialog) {
    private lateinit var mEdit: CustomIMEditTextLayout

    companion object {
        val STATE_SEND: Int = 200
        val STATE_TASK: Int = 300
        val STATE_COC: Int = 400
    }

    /**
     * Picks the branch in both the confirm handler and dismiss; the default 0 matches no branch,
     * so both buttons then only close the dialog.
     */
    var state: Int = 0
    var bean: ResponseMsgBean? = null
    var position = -1
    var targetId: String? = null
    private var sourceTag = ""

    init {
        this.mEdit = mEdit
        setContentView(R.layout.layout_sendmsg_confirm_dialog)
        window.also {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.CENTER_VERTICAL)
            // FLAG_ALT_FOCUSABLE_IM keeps this window from interacting with the input method of
            // the chat editor below.
            it.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }
        // Only the buttons, or the back key through cancel and dismiss, can close the dialog.
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.later_btn).setOnClickListener {
            // Goes through the overridden dismiss, so this button counts as a cancel.
            dismiss()
        }
        // This closes through the base dismiss(), so the cancel-side callbacks and tracing in
        // dismiss() do not run after a confirm.
        findViewById<TextView>(R.id.go_btn).setOnClickListener {
            when (state) {
                STATE_SEND -> {
                    // With an empty target id only a toast appears, but the first-send flag is
                    // still cleared and the confirm still traced.
                    if (mEdit.mToTuid.isEmpty()) {
                        Toast.makeText(mEdit.context, mEdit.context.resources.getString(R.string.chat_send_no_network),
                                Toast.LENGTH_SHORT).show()
                    } else {
                        // A fresh local id links the locally shown message to the one sent out.
                        mEdit.localId = UUID.randomUUID().toString()
                        mEdit.sendLocalMsg(mEdit.content)
                        mEdit.sendTextMessage(mEdit.sendChatMsg(mEdit.localId), mEdit.content)
                        mEdit.clearInput()
                    }
                    ConfigManager.getInstance().clearFirstSendCocMsg()
                    mEdit.traceToastAction(sourceTag, "3", "1")
                }
                STATE_TASK -> {
                    DayTaskActivity.start(this@SendMsgConfirmDialog.context, DayTaskActivity.SOURCE_PUSH)
                    bean?.also {
                        mEdit.mCallBack?.onMsgStatusChanged(3, it.local_id, position, "", it.coc_type)
                        mEdit.updateMsgDbError(it)
                    }
                    // Traced with the bean's coc_all rather than sourceTag, and skipped when that
                    // is null.
                    bean?.coc_all?.also {
                        mEdit.traceToastAction(it, "3", "3")
                    }
                }
                STATE_COC -> {
                    // When targetId is null nothing is sent or traced, but the dialog still
                    // closes.
                    targetId?.also {
                        mEdit.sendTextMessage(position, it)
                        bean?.coc_all?.also { cocAll ->
                            mEdit.traceToastAction(cocAll, "3", "5")
                        }
                    }
                }
            }
            super@SendMsgConfirmDialog.dismiss()
        }
    }

    /**
     * Avoids calling show on a dialog that is already visible.
     */
    fun showSafely() {
        if (!isShowing) {
            show()
        }
    }

    override fun dismiss() {
        super.dismiss()
        when (state) {
            STATE_SEND -> {
                mEdit.traceToastAction(sourceTag, "2", "1")
            }
            STATE_TASK -> {
                // With no bean the method returns here, so there is no database update and no
                // trace in this state.
                bean?.also {
                    mEdit.mCallBack?.onMsgStatusChanged(3, it.local_id, position, "", it.coc_type)
                } ?: return

                bean?.also {
                    mEdit.updateMsgDbError(it)
                }
                mEdit.traceToastAction(sourceTag, "2", "3")
            }
            STATE_COC -> {
                bean?.also {
                    mEdit.mCallBack?.onMsgStatusChanged(3, it.local_id, position, "", it.coc_type)
                } ?: return
                bean?.also {
                    mEdit.updateMsgDbError(it)
                }
                mEdit.traceToastAction(sourceTag, "2", "5")
            }
        }
    }

    /**
     * Each source must be a decimal drawable resource id, since a non-numeric source makes
     * parseInt throw NumberFormatException; drawables are bounded to 12 dp square.
     */
    fun createImageGetter(): Html.ImageGetter? {
        val imageGetter = Html.ImageGetter { source: String ->
            var drawable: Drawable?
            var resId: Int = Integer.parseInt(source)
            drawable = context.resources.getDrawable(resId)
            val w = DimenUtils.dpToPx(12F)
            val h = DimenUtils.dpToPx(12F)
            drawable?.setBounds(0, 0, w, h)
            drawable
        }
        return imageGetter
    }
}
