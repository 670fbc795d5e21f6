/*
 * Shows a confirmation dialog for buying one lives offer and carries out the purchase. The init
 * block builds the price text from an HTML string resource with an inline coin icon and wires the
 * close and confirm views. A confirm tap queues a BuyConfirmMessage, whose ResultForwarder
 * callback posts the outcome to handler. On success handler toasts, posts the new life total and
 * the Response on EventBus and closes this dialog and livesDialog; otherwise it shows an error
 * toast and the dialog stays open.
 */
package com.cmcm.game.trivia.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.cm.common.http.HttpManager
import com.cmcm.game.trivia.data.BuyListBean
import com.cmcm.game.trivia.message.BuyConfirmMessage
import com.cmcm.game.trivia.message.TriviaUserInviteContent
import com.cmcm.shorts.R
import de.greenrobot.event.EventBus

class BuyConfirmDialog(context: Context?, bean: BuyListBean.Companion.ItemBean, moneyUnit: Int, unit: String, channel: Int, currentLife: Int) : Dialog(context, R.style.pull_comment_dialog) {
    /**
     * Created with the no-argument Handler constructor, it runs handleMessage on the looper of the
     * thread that creates the dialog, so the toasts and dismiss calls happen there.
     */
    internal var handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            if (msg == null) return
            var toast: String? = null
            if (msg.what == BuyConfirmDialog.Companion.MSG_BUY_RESULT) {
                // arg1 is the code from BuyConfirmMessage, where 1 means the reply parsed; any
                // other code or object falls through to the no-network text.
                if (msg.arg1 == 1 && msg.obj != null && msg.obj is BuyConfirmMessage.Response) {
                    val response = msg.obj as BuyConfirmMessage.Response
                    val status = response.status

                    if (status != null && status == 200) {
                        toast = context?.resources?.getString(R.string.trivia_buy_life_success, item.life)
                        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
                        val myEvent = TriviaUserInviteContent()
                        // The posted life total is the starting life plus the bought amount, e.g.
                        // 2 + 3 gives 5.
                        myEvent.setCurrent_life(this@BuyConfirmDialog.currentLife + item.life)
                        EventBus.getDefault().post(myEvent)
                        EventBus.getDefault().post(response)
                        dismiss()
                        livesDialog?.dismiss()
                        // Returning here skips the shared error toast below.
                        return
                    } else {
                        // Status 888 selects the trivia_not_money_buy_life text; every other
                        // status uses the no-network text.
                        toast = if (status != null && status == 888) {
                            context?.getResources()?.getString(R.string.trivia_not_money_buy_life)
                        } else {
                            context?.getResources()?.getString(R.string.trivia_buy_life_no_net)
                        }
                    }
                } else {
                    toast = context?.getResources()?.getString(R.string.trivia_buy_life_no_net)
                }
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Set from outside; when it is not null, it is closed together with this dialog after a
     * successful purchase.
     */
    var livesDialog: BuyLivesDialog? = null

    private val moneyUnit: Int
    private val channel: Int

    private val item: BuyListBean.Companion.ItemBean
    private val unit: String

    private var currentLife: Int = 0

    private fun createImageGetter(): Html.ImageGetter {
        return object : Html.ImageGetter {
            override fun getDrawable(source: String?): Drawable? {
                // The image source must be a decimal resource id; parseInt throws on anything
                // else.
                val id = Integer.parseInt(source)
                //根据id从资源文件中获取图片对象
                val d = context.getResources().getDrawable(id)
                val width = BuyConfirmDialog.Companion.dpToPx(context)
                val height = BuyConfirmDialog.Companion.dpToPx(context)
                d?.setBounds(0, 0, width, height)
                return d
            }
        }
    }

    init {
        this.moneyUnit = moneyUnit
        this.item = bean
        this.channel = channel
        this.unit = unit
        this.currentLife = currentLife
        setContentView(R.layout.layout_buy_live_confim_dialog)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER_VERTICAL)
        val coc_cost: TextView = findViewById<View>(R.id.coc_cost) as TextView
        // The one-life wording is used when life is 1 or less. The format arguments are the icon
        // resource id, unit, price and life count.
        val text = if (this.context.resources == null) null else this.context.resources.getString(if (item.life <= 1) R.string.trivia_dialog_life_confim_coc_onelife else R.string.trivia_dialog_life_confim_coc,
                R.drawable.income_coc_icon, unit, item.money, item.life.toString())
        val icon_at = Html.fromHtml(text, createImageGetter(), null)
        coc_cost.text = icon_at
        val close = findViewById<ImageView>(R.id.close) as ImageView
        close.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                this@BuyConfirmDialog.dismiss()
            }
        })
        val rl_comfirm = findViewById<RelativeLayout>(R.id.rl_comfirm)
        rl_comfirm.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                val message = BuyConfirmMessage(moneyUnit, channel, ResultForwarder(this@BuyConfirmDialog))
                HttpManager.getInstance().add(message)
            }
        })
    }

    companion object {
        val MSG_BUY_RESULT = 200

        /**
         * Always converts a fixed 20 dp to pixels with rounding, e.g. density 2.0 gives 20 × 2 +
         * 0.5 = 40.5, which is truncated to 40.
         */
        fun dpToPx(context: Context): Int {
            val r = context.resources
            val px = (20.toFloat() * r.displayMetrics.density + 0.5f).toInt()
            return px
        }
    }

    interface LiveListDismiss {

    }
}
