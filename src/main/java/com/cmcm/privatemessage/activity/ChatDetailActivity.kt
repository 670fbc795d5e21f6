/*
 * Shows a detail screen for one chat partner, whose uid comes from the launching Intent. It first
 * shows the locally stored message-switch state, then requests the partner's profile; on success,
 * bindChatData fills in the avatar, name, signature and price on the main thread. Tapping the user
 * row opens the partner's page for a result, and a matching result closes this screen; tapping
 * report opens ChatDetailReportActivity with the same uid. A switch toggle is sent to the server
 * and saved in ConfigManager only after success; on failure the switch is reverted with its
 * listener detached, so the revert sends no second request.
 */
package com.cmcm.privatemessage.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cm.common.common.DimenUtils
import com.cm.common.http.HttpManager
import com.cm.common.run.MainThreadHandler
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.cmlive.activity.model.ImSetDisturbMsg
import com.cmcm.privatemessage.bean.UserChatBean
import com.cmcm.privatemessage.msg.ChatUserMessage
import com.cmcm.shorts.R
import com.cmcm.user.AnchorAct
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.config.ConfigManager
import com.cmcm.user.view.RoundImageView

public class ChatDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Partner uid read in parseIntent, null when the extra is missing, and passed unchanged to
     * every request and tracer call.
     */
    private var toUid: String? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            null -> return
            R.id.chat_detail_user_layout -> {
                // Action 2 marks a tap on the user row; coc is the text the price view shows now,
                // so before bindChatData has run it is the layout's default text.
                BaseTracerImpl("shorts_chat_detail").putString("tuid", AccountManager.getInstance().uid).putString("to_uid", toUid).putString("coc", findViewById<TextView>(R.id.chat_detail_coc_price).text.toString()).putInt("action",2).report();
                // The request code lets onActivityResult finish this screen when the opened page
                // returns RESULT_CODE.
                AnchorAct.startForResult(this, toUid, ChatDetailActivity.getRequestCode())
            }
            R.id.chat_detail_report_layout -> {
                // Action 3 marks opening the report screen.
                BaseTracerImpl("shorts_chat_detail").putString("tuid", AccountManager.getInstance().uid).putString("to_uid", toUid).putString("coc", findViewById<TextView>(R.id.chat_detail_coc_price).text.toString()).putInt("action",3).report();
                val intent = Intent(this, ChatDetailReportActivity::class.java)
                intent.putExtra(ChatDetailReportActivity.getExtraUseridKey(), toUid)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_chat_detail)
        // Must run before the switch and request setup below, since both read toUid.
        parseIntent()
        findViewById<LinearLayout>(R.id.left_area).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed();
            }
        });
        findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title_right).visibility = View.GONE
        findViewById<TextView>(R.id.title_left).visibility = View.GONE
        findViewById<TextView>(R.id.title_text).setText(R.string.chat_detail)
        // The arrow and the price row stay hidden until bindChatData shows them; the price row
        // appears only for a non-empty price that is not "0".
        findViewById<ImageView>(R.id.chat_detail_user_arrow).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.chat_detail_price_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.chat_detail_user_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.chat_detail_report_layout).setOnClickListener(this)
        // The cached state is applied before the listener is attached, so this setChecked sends no
        // request.
        findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setChecked(ConfigManager.getInstance().isChatDetailSwitchOn(toUid))
        findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setOnCheckedChangeListener(disturbSwitchListener)
        // errCode 1 counts as success; a result that is not a UserChatBean is dropped, and view
        // work is posted to MainThreadHandler.
        HttpManager.getInstance().add(ChatUserMessage(toUid, object : AsyncActionCallback {
            override fun onResult(errCode: Int, `object`: Any?) {
                if (errCode == 1) {
                    if (`object` !is UserChatBean) {
                        return
                    }
                    MainThreadHandler.post(Runnable {
                        bindChatData(this@ChatDetailActivity, `object`)
                    })
                } else {
                    // A failed load reports action 1 with an empty coc, the same action code that
                    // bindChatData reports after a successful load.
                    BaseTracerImpl("shorts_chat_detail").putString("tuid", AccountManager.getInstance().uid).putString("to_uid", toUid).putString("coc", "").putInt("action",1).report();
                }
            }

        }))
    }

    override fun onResume() {
        super.onResume()
    }

    override fun parseIntent(): Boolean {
        toUid = intent.getStringExtra(ChatDetailActivity.getExtraUidKey())
        return super.parseIntent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes are 1, so a result of 1 for request 1 closes this screen.
        if (ChatDetailActivity.getRequestCode() == requestCode && resultCode == ChatDetailActivity.getResultCode()) {
            finish()
        }
    }

    private val disturbSwitchListener: CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(p0: CompoundButton?, isChecked: Boolean) {
            // Kept so the revert below can re-attach this same listener; inside the Runnable, this
            // would mean the Runnable.
            val listener = this
            BaseTracerImpl("shorts_chat_detail").putString("tuid", AccountManager.getInstance().uid).putString("to_uid", toUid).putString("coc", findViewById<TextView>(R.id.chat_detail_coc_price).text.toString()).putInt("action",4).report();
            // Checked is sent as 1 and unchecked as 2, the same encoding stored in ConfigManager.
            HttpManager.getInstance().add(ImSetDisturbMsg(ImSetDisturbMsg.SWITCH_OFF, toUid, if (isChecked) 1 else 2, object : AsyncActionCallback {
                override fun onResult(errCode: Int, `object`: Any?) {
                    // When isFinish2() is true, nothing is saved and no view is touched.
                    if (isFinish2()) {
                        return
                    }
                    if (errCode == 1) {
                        // The setting is saved only after the server accepted it.
                        ConfigManager.getInstance().setChatDetailSwitch(toUid, if (isChecked) 1 else 2)
                    } else {
                        // Revert the switch without re-triggering this listener
                        MainThreadHandler.post(Runnable {
                            findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setOnCheckedChangeListener(null);
                            findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setChecked(!isChecked);
                            // The reverted value is what gets stored, e.g. a failed switch-on
                            // (isChecked true) saves 2.
                            ConfigManager.getInstance().setChatDetailSwitch(toUid, if (!isChecked) 1 else 2)
                            findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setOnCheckedChangeListener(listener);
                        })
                    }
                }

            }))
        }

    }

    companion object {
        private val REQUEST_CODE: Int = 1
        private val RESULT_CODE: Int = 1
        private val EXTRA_UID: String = "extra_uid"

        public fun getRequestCode(): Int {
            return ChatDetailActivity.REQUEST_CODE
        }

        public fun getResultCode(): Int {
            return ChatDetailActivity.RESULT_CODE
        }

        public fun getExtraUidKey(): String {
            return ChatDetailActivity.EXTRA_UID
        }

        /**
         * Touches views, so it must run on the main thread; it reaches toUid and
         * disturbSwitchListener through the passed activity.
         */
        public fun bindChatData(activity: ChatDetailActivity, info: UserChatBean) {
            BaseTracerImpl("shorts_chat_detail").putString("tuid", AccountManager.getInstance().uid).putString("to_uid", activity.toUid).putString("coc", info.data.coc).putInt("action", 1).report()
            activity.findViewById<ImageView>(R.id.chat_detail_user_arrow).visibility = View.VISIBLE
            activity.findViewById<RoundImageView>(R.id.chat_detail_user_head).loadImage(info.data.face, R.drawable.short_setup_defoult_icn)
            activity.findViewById<RoundImageView>(R.id.chat_detail_user_head).setVirefiedType(info.data.is_verified.toInt())
            activity.findViewById<RoundImageView>(R.id.chat_detail_user_head).setLabelSize(DimenUtils.dpToPx(activity, 19f),DimenUtils.dpToPx(activity, 19f))
            activity.findViewById<TextView>(R.id.chat_detail_user_name).setText(info.data.nickname)
            activity.findViewById<TextView>(R.id.chat_detail_user_sign).setText(info.data.usign)
            // An empty coc is shown as "0" in the formatted price text.
            activity.findViewById<TextView>(R.id.chat_detail_coc_price).setText(activity.resources.getString(
                    R.string.chat_detail_coc_price,
                    if (info.data.coc.length == 0) "0" else info.data.coc))
            if (info.data.coc.length != 0 && info.data.coc.equals("0") == false) {
                activity.findViewById<RelativeLayout>(R.id.chat_detail_price_layout).visibility = View.VISIBLE
            }
            // Detached so that applying the server's state does not send an ImSetDisturbMsg back;
            // disturb 1 checks the switch, and the raw value is cached, e.g. disturb 2 leaves it
            // off and stores 2.
            activity.findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setOnCheckedChangeListener(null)
            activity.findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setChecked(info.data.disturb == 1)
            ConfigManager.getInstance().setChatDetailSwitch(activity.toUid, info.data.disturb)
            activity.findViewById<SwitchCompat>(R.id.chat_detail_message_switch).setOnCheckedChangeListener(activity.disturbSwitchListener)
        }
    }

}
