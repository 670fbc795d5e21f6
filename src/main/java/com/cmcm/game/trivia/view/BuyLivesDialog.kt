/*
 * Shows a bottom-anchored dialog that lists life bundles for sale, priced in the user's currency,
 * and builds it from a BuyListBean passed in with a status flag. The init block sets the layout
 * and wires the close and balance-row clicks, then calls setUp. setUp picks one of three states: a
 * filled list, an empty-list placeholder, or all panels hidden with a no-network toast. The nested
 * adapter formats each bundle's life count and price. Its view holder checks the balance before
 * opening a BuyConfirmDialog, and it hands that dialog this instance as livesDialog.
 */
package com.cmcm.game.trivia.view

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.cm.common.util.StringUtil
import com.cmcm.game.trivia.data.BuyListBean
import com.cmcm.pullnew.activity.DayTaskActivity
import com.cmcm.shorts.R

class BuyLivesDialog(context: Context?,source: Int ,private var status: Int, private var data: Any?)
    : Dialog(context, R.style.pull_comment_dialog), BuyConfirmDialog.LiveListDismiss {

    /**
     * Copied from the constructor's source argument in init, so the view holder can pass it on to
     * BuyConfirmDialog.
     */
    private var source = 0

    init {
        setContentView(R.layout.layout_buy_lives_dialog)
        // Full width with wrapped height, together with bottom gravity, makes the dialog sit as a
        // bottom sheet.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        this.source = source
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this@BuyLivesDialog.context)
        findViewById<ImageView>(R.id.close)
                .setOnClickListener { hide() }
        findViewById<LinearLayout>(R.id.ll_my_coc)
                .setOnClickListener {
                    DayTaskActivity.start(this@BuyLivesDialog.context, DayTaskActivity.SOURCE_SHARE)
                }
        // setUp reads status and data only here, so later changes to those properties are not
        // shown unless setUp runs again.
        setUp();
    }

    private fun setUp() {
        // Content appears only for status 1 with a BuyListBean. Any other status, or null or other
        // data, falls to the last branch, which hides every panel and shows a no-network toast.
        if (status == 1 && data != null && data is BuyListBean) {
            findViewById<RelativeLayout>(R.id.net_error).visibility = View.GONE
            findViewById<LinearLayout>(R.id.no_net_root).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_my_coc).visibility = View.VISIBLE
            val b = data as BuyListBean
            if (b.items.size > 0) {
                // moneyUnit 0 formats selfMoney with formatCompact(…, 100) in a fixed string. Any
                // other unit shows moneyUnitText followed by the trimmed decimal.
                if (b.moneyUnit == 0) {
                    findViewById<TextView>(R.id.my_coc)
                        .text = context?.resources?.getString(R.string.trivia_dialog_my_money,
                        StringUtil.formatCompact(b.selfMoney, 100));
                } else {
                    findViewById<TextView>(R.id.my_coc)
                            .text = context?.resources?.getString(R.string.trivia_dialog_my_other_money,
                            b.moneyUnitText,
                    StringUtil.formatTrimmedDecimal(b.selfMoney));
                }

                // Without a context no adapter is attached, and the visible list stays empty.
                if (context != null) {
                    findViewById<RecyclerView>(R.id.recycler_view).adapter = BuyLivesAdapter(context!!, b.selfMoney, b.moneyUnit, b.moneyUnitText, b.items)
                }
            } else {
                // An empty item list reuses the error panel as an empty state: it swaps in the
                // empty icon and no-data text and hides the retry button.
                findViewById<RelativeLayout>(R.id.net_error).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.no_net_root).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.img)
                    .setImageDrawable(context?.resources?.getDrawable(R.drawable.pull_new_list_empty_icon))
                findViewById<TextView>(R.id.try_again_tv)
                    .text = context?.resources?.getString(R.string.trivia_life_list_no_data);
                findViewById<TextView>(R.id.try_again_bt)
                    .visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.no_net_root).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.net_error).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_my_coc).visibility = View.GONE
            Toast.makeText(context, context.resources.getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * currentMoney and each item's money arrive as strings. The click handler compares them only
     * after converting them with toFloat.
     */
    inner class BuyLivesAdapter(private val context: Context, private val currentMoney: String,
                                private val moneyType: Int, private val unit: String, val items: List<BuyListBean.Companion.ItemBean>)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.dialog_buy_lives_list_item_layout, parent, false);
            return BuyLivesViewHolder(view);
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as BuyLivesViewHolder
            // A life count of 0 or 1 uses the singular string. For example, life 3 selects
            // trivia_dialog_life_str.
            if (items[position].life <= 1) {
                holder.liveTitle.text = context.resources?.getString(R.string.trivia_dialog_one_life_str, items[position].life.toString())
            } else {
                holder.liveTitle.text = context.resources?.getString(R.string.trivia_dialog_life_str, items[position].life.toString())
            }
            // The same moneyType test as the balance line keeps prices and balance in one format,
            // while both branches still pass unit.
            if (moneyType == 0) {
                holder.moneyCount.text = context.resources?.getString(R.string.trivia_dialog_life_money_count, unit,
                        StringUtil.formatCompact(items[position].money, 100))
            } else {
                holder.moneyCount.text = context.resources?.getString(R.string.trivia_dialog_life_other_money_count, unit, StringUtil.formatTrimmedDecimal(items[position].money))
            }
            // The tag is reset on every bind, so a recycled holder's single click listener reads
            // the current item's position.
            holder.contentLayout.tag = position
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class BuyLivesViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val contentLayout: LinearLayout = itemView.findViewById(R.id.content_layout)
            val liveTitle: TextView = itemView.findViewById(R.id.live_title)
            val moneyCount: TextView= itemView.findViewById(R.id.money_count)

            init {
                contentLayout.setOnClickListener {
                    val position = it.tag as Int
                    val itemBean = items[position];
                    // The balance and price are compared as floats. For example, a balance of "5"
                    // against a price of "10" shows the not-enough-money toast and opens no
                    // confirm dialog.
                    if (currentMoney.toFloat() < itemBean.money.toFloat()) {
                        Toast.makeText(context, context.resources.getString(R.string.trivia_not_money_buy_life), Toast.LENGTH_SHORT).show();
                        return@setOnClickListener
                    }
                    // Setting livesDialog gives the confirm dialog a reference to this dialog
                    // through its LiveListDismiss interface.
                    BuyConfirmDialog(this@BuyLivesDialog.context, itemBean, moneyType, unit, position, source).apply {
                        livesDialog = this@BuyLivesDialog
                        if (!this.isShowing) {
                            this.show();
                        }
                    }
                }
            }

        }
    }
}
