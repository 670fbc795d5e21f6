/*
 * Binds currency balance beans to cells that show an amount, a unit text and a logo. For the three
 * tracked units the amount is taken from a value the caller set, if any. Otherwise it comes from
 * the first bean in items with that unit, and otherwise it is "0". Other units show their own
 * bean's amount. Each tracked unit also has a one-shot flag that the bind reads and clears,
 * scaling the amount text up and back once.
 */
package com.cmcm.pullnew.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cmcm.pullnew.bean.FinaInfo
import com.cmcm.pullnew.bean.FinaInfoBean
import com.cmcm.shorts.R
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * The horizontal row of balances on the daily task page, one cell per currency. The COS, ETH and
 * BTC amounts start from the server's list and can be replaced later (setCosValue...); a cell
 * whose anim flag is set pulses once on its next bind.
 */
class DayTaskFinaAdapter(private val activity: Activity) : RecyclerView.Adapter<DayTaskFinaAdapter.FinaHolder>() {

    /**
     * The caller fills and changes this list directly, and the adapter never notifies itself, so a
     * change shows only after the caller notifies the adapter.
     */
    val items: MutableList<FinaInfoBean> = ArrayList()

    /**
     * Set once items has been filled, so a rebind does not append the list again.
     */
    var pendingRefresh = false

    var cosAnimPending = false
    var ethAnimPending = false
    var btcAnimPending = false

    private var cos: String? = null
    private var eth: String? = null
    private var btc: String? = null

    /**
     * Example: with no value set and items holding one COS bean with money "12.5", this returns
     * "12.5"; after setCosValue("20") it returns "20" whatever the list holds.
     */
    val cosValue: String
        get() = cos ?: moneyOf(FinaInfo.MONEY_COS)

    val ethValue: String
        get() = eth ?: moneyOf(FinaInfo.MONEY_ETH)

    val btcValue: String
        get() = btc ?: moneyOf(FinaInfo.MONEY_BTC)

    /**
     * Only stores the value; the shown cell changes on its next bind, so the caller must still
     * notify the adapter.
     */
    fun setCosValue(value: String) {
        cos = value
    }

    fun setEthValue(value: String) {
        eth = value
    }

    fun setBtcValue(value: String) {
        btc = value
    }

    private fun moneyOf(unit: String): String {
        // Matches on the unit text, taking the first matching bean; with no match the result is
        // "0".
        return items.firstOrNull { it.money_unit_text == unit }?.money ?: "0"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FinaHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.day_task_fina_balance_item, parent, false)
        return FinaHolder(view)
    }

    override fun onBindViewHolder(holder: FinaHolder, position: Int) {
        val bean = items[position]
        val unit = bean.money_unit_text
        holder.amountText.text = when (unit) {
            FinaInfo.MONEY_COS -> cosValue
            FinaInfo.MONEY_ETH -> ethValue
            FinaInfo.MONEY_BTC -> btcValue
            else -> bean.money
        }
        holder.unitText.text = unit
        ImageLoader.getInstance().displayImage(bean.logo, holder.logoView)
        val animate = when (unit) {
            // also hands back the flag as it was and then clears it, so only the first bind after
            // the flag is set pulses and later rebinds from scrolling do not.
            FinaInfo.MONEY_COS -> cosAnimPending.also { cosAnimPending = false }
            FinaInfo.MONEY_ETH -> ethAnimPending.also { ethAnimPending = false }
            FinaInfo.MONEY_BTC -> btcAnimPending.also { btcAnimPending = false }
            else -> false
        }
        if (animate) {
            pulse(holder.amountText)
        }
    }

    private fun pulse(view: View) {
        val set = AnimatorSet()
        // Scales both axes from 1 to 1.3 and back to 1 together over 600 ms, so the text ends at
        // its normal size.
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.3f, 1f))
        set.duration = 600
        set.start()
    }

    override fun getItemCount(): Int = items.size

    class FinaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView = itemView.findViewById<View>(R.id.fina_logo) as ImageView
        val amountText = itemView.findViewById<View>(R.id.fina_amount) as TextView
        val unitText = itemView.findViewById<View>(R.id.fina_unit) as TextView
    }
}
