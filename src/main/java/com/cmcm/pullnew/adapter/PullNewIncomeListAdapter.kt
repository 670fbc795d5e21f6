/*
 * Shows an income history as a RecyclerView list: a summary header, one row per income entry, and
 * a footer that expands or collapses the list, or an empty-state row. Each row's bean carries a
 * type code, and getItemViewType passes it to onCreateViewHolder to choose a layout and to
 * onBindViewHolder to choose how to fill it. The owning activity fills rows through appendItems,
 * which keeps exactly one footer at the end and rebuilds the whole list. A source containing "coc"
 * switches amounts to a COS prefix and picks the coc header and empty texts.
 */
package com.cmcm.pullnew.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cm.common.util.StringUtil
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.letter.util.DateUtil
import com.cmcm.notification.ActivityAct
import com.cmcm.pullnew.activity.PullNewIncomeActivity
import com.cmcm.pullnew.bean.BaseIncomeBean
import com.cmcm.pullnew.bean.FooterIncomeBean
import com.cmcm.pullnew.bean.InComeItemBean
import com.cmcm.pullnew.bean.TopIncomeBean
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.Commons
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.SessionManager
import java.util.ArrayList
import java.util.Date

class PullNewIncomeListAdapter(context: PullNewIncomeActivity, source: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater
    private val activity: PullNewIncomeActivity
    /**
     * Rows in display order; getItemCount and the position-based lookups read it directly, and
     * appendItems normally ends it with a footer bean.
     */
    val items: MutableList<BaseIncomeBean> = ArrayList()
    /**
     * Set from outside; when false, the footer hides its expand control and the last entry row
     * loses its divider.
     */
    var canExpand = true
    /**
     * Checked with contains("coc") in several places; null or empty means the dollar style is
     * used.
     */
    private val source: String?

    private var todayMoney = ""
    private var totalMoney = ""

    init {
        this.activity = context
        this.source = source
        this.inflater = LayoutInflater.from(activity)
    }

    /**
     * itemType must be one of the five TYPE_ constants, since holder is only assigned in those
     * branches.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): RecyclerView.ViewHolder {

        lateinit var holder: RecyclerView.ViewHolder
        if (itemType == TYPE_TOP) {
            val v = inflater.inflate(R.layout.pull_new_income_header_layou, viewGroup, false)
            holder = TopViewHolder(v)
        } else if (itemType == TYPE_ITEM) {
            val v = inflater.inflate(R.layout.pull_new_income_list_item_layout, viewGroup, false)
            holder = ItemViewHolder(v)
        } else if (itemType == TYPE_FOOTER) {
            val v = inflater.inflate(R.layout.pull_new_income_footer_layout, viewGroup, false)
            holder = FooterViewHolder(v)
        } else if (itemType == TYPE_EMPTY) {
            val v = inflater.inflate(R.layout.pull_new_income_empty_layou, viewGroup, false)
            holder = ListEmptyHolder(v)
        } else if (itemType == TYPE_COC_TOP) {
            val v = inflater.inflate(R.layout.pull_new_income_coc_header_layou, viewGroup, false)
            holder = CocTopViewHolder(v)
        }

        return holder
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, positon: Int) {

        // The view type is read again from the bean, so each cast below matches the holder that
        // onCreateViewHolder built for the same type.
        val type = items[positon].type

        if (type == TYPE_TOP) {
            val holder = viewHolder as TopViewHolder
            if (items[positon] is TopIncomeBean) {

                val currentData = items[positon] as TopIncomeBean
                todayMoney = currentData.money_today + ""
                totalMoney = currentData.money_total + ""

                // Today's amount has trailing zeros trimmed and is then formatted to two decimals,
                // after the localized label and a dollar sign.
                holder.earnNumText.text = activity.getString(R.string.pull_new_day_task_today_earn) + " $" + StringUtil.formatTwoDecimals(
                        StringUtil.trimTrailingZeros(currentData.money_today))
                holder.changeNumText.text = "$" + StringUtil.formatTwoDecimals(StringUtil.trimTrailingZeros(currentData.money_total))
                // The listener captures this row's bean, so the tracker in openMyIncome reports
                // the amounts shown when it was bound.
                holder.withdrawText.setOnClickListener { openMyIncome(currentData) }
            }
        } else if (type == TYPE_COC_TOP) {
            val holder = viewHolder as CocTopViewHolder
            if (items[positon] is TopIncomeBean) {
                val currentData = items[positon] as TopIncomeBean
                todayMoney = currentData.money_today + ""
                totalMoney = currentData.money_total + ""

                // Only the total is shown in the coc header, using the trimmed-decimal format and
                // no currency sign.
                holder.changeNumText.text = StringUtil.formatTrimmedDecimal(currentData.money_total)
            }
        } else if (type == TYPE_ITEM) {
            val holder = viewHolder as ItemViewHolder
            if (items[positon] is InComeItemBean) {
                val currentData = items[positon] as InComeItemBean
                holder.titleText.setText(StringUtil.capitalize(currentData.description))
                // time holds seconds since the epoch and is scaled to milliseconds for Date; a
                // non-numeric value makes parseLong throw.
                val timeString = DateUtil.monthDayTime24Format.format(Date(1000L * java.lang.Long.parseLong(currentData.time)))
                holder.timeText.text = timeString


                var money = currentData.money
                var moneyString = ""
                if (!TextUtils.isEmpty(currentData.money) && !TextUtils.isEmpty(money)) {
                    // For negative amounts, substring(1) drops the first character of the
                    // formatted text so that the prefix written here supplies the sign.
                    if (money!!.startsWith("-")) {
                        if (!TextUtils.isEmpty(source) && source!!.contains("coc")) {
                            money = StringUtil.formatTrimmedDecimal(money)
                            moneyString = "-COS " + money.substring(1)
                        } else {
                            money = StringUtil.formatTwoDecimals(StringUtil.trimTrailingZeros(money))
                            moneyString = "-$" + money.substring(1)
                        }
                    } else {
                        if (!TextUtils.isEmpty(source) && source!!.contains("coc")) {
                            money = StringUtil.formatTrimmedDecimal(money)
                            moneyString = "+COS $money"
                        } else {
                            money = StringUtil.formatTwoDecimals(StringUtil.trimTrailingZeros(money))
                            moneyString = "+$$money"
                        }
                    }
                }

                holder.earnText.text = moneyString
                // Colour follows the final text: a leading minus gives black, anything else,
                // including an empty string, gives orange-red.
                if (moneyString.startsWith("-")) {
                    holder.earnText.setTextColor(Color.parseColor("#000000"))
                } else {
                    holder.earnText.setTextColor(Color.parseColor("#FF4800"))
                }

                // hide the divider under the last item when the list cannot be expanded
                if (!canExpand && items.size <= 6 && positon == items.size - 1 - 1) {
                    // items.size - 2 is the last entry before the footer; with 6 rows (header,
                    // four entries, footer) the divider is hidden at position 4.
                    holder.divider.visibility = View.GONE
                } else {
                    holder.divider.visibility = View.VISIBLE
                }

            }
        } else if (type == TYPE_FOOTER) {
            val holder = viewHolder as FooterViewHolder

            // More than 6 rows is taken to mean the list is already expanded, so the footer offers
            // to collapse; otherwise it offers more.
            if (items.size > 6) {
                holder.moreText.text = activity.resources.getString(R.string.pull_new_income_collapse)
                holder.daysDes.visibility = View.VISIBLE
                holder.noDaysDes.visibility = View.GONE
                holder.directionIcon.setImageDrawable(activity.resources.getDrawable(R.drawable.pull_new_collapse))
            } else {
                holder.moreText.text = activity.resources.getString(R.string.pull_new_income_more)
                holder.daysDes.visibility = View.GONE
                holder.noDaysDes.visibility = View.VISIBLE
                holder.directionIcon.setImageDrawable(activity.resources.getDrawable(R.drawable.pull_new_more))
            }

            // When expansion is not allowed, the days description is forced visible and the toggle
            // is hidden, overriding the branch above.
            if (canExpand) {
                holder.moreLayout.visibility = View.VISIBLE
            } else {
                holder.daysDes.visibility = View.VISIBLE
                holder.noDaysDes.visibility = View.GONE
                holder.moreLayout.visibility = View.GONE
            }
            // The click reads items.size when the click happens, not when the row was bound, so it
            // acts on the list as it is at that moment.
            holder.moreLayout.setOnClickListener {
                if (items.size > 6) {
                    activity.showLimitedIncomeList()
                } else if (canExpand) {

                    // With 5 or fewer income entries there is nothing beyond the first five to
                    // add; with 8, subList(5, 8) appends three rows.
                    if (activity.incomeList.size <= 5) {
                        return@setOnClickListener
                    }

                    // append the items after the first five
                    activity.expanded = true
                    // `subList` is a view onto `activity.incomeList`, not a copy. `appendItems` with
                    // `clear = false` keeps the current rows and moves the footer to the end.
                    val subList = activity.incomeList.subList(5, activity.incomeList.size)
                    activity.adapter.appendItems(subList, false)
                }
            }
        } else if (type == TYPE_EMPTY) {
            val holder = viewHolder as ListEmptyHolder
            // The holder has no field for this text, so the view is looked up on every bind.
            if (!TextUtils.isEmpty(source) && source!!.contains("coc")) {
                (holder.itemView.findViewById<View>(R.id.empty_txt) as TextView).text = activity.resources.getString(R.string.pull_new_income_coc_list_empty)
            } else {
                (holder.itemView.findViewById<View>(R.id.empty_txt) as TextView).text = activity.resources.getString(R.string.pull_new_income_list_empty)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * An empty list changes nothing, not even the footer. Otherwise the old footer is removed, the
     * rows are optionally cleared, the new rows are added, a fresh footer is appended, and the
     * whole list is redrawn.
     */
    fun appendItems(list: List<BaseIncomeBean>, clear: Boolean) {

        if (list.size > 0) {

            // The trailing footer is only removed when more than two rows exist.
            if (items.size > 2) {
                if (items[items.size - 1].type == TYPE_FOOTER) {
                    items.removeAt(items.size - 1)
                }
            }

            // Clearing happens after the footer check, so with clear = true the incoming list
            // fully replaces the rows.
            if (clear) {
                items.clear()
            }

            items.addAll(list)
            val item = FooterIncomeBean()
            item.type = TYPE_FOOTER
            // The invite code is copied to the footer only outside the coc source, and only when
            // the first row is a TopIncomeBean; items is non-empty here because list was.
            if ((TextUtils.isEmpty(source) || !source!!.contains("coc")) && items[0] is TopIncomeBean) {
                item.invitecode = (items[0] as TopIncomeBean).invitecode
            }
            items.add(item)

            // A full refresh is used because rows may have been removed, replaced and appended in
            // one call.
            notifyDataSetChanged()
        }

    }

    /**
     * Holders are keyed by the bean's own type field, so each bean must carry one of the TYPE_
     * values.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Opens the income web page for the current account and, when both amounts are present,
     * reports the click with those amounts.
     */
    private fun openMyIncome(bean: TopIncomeBean) {

        var reality = ""
        try {
            // If building the query throws, reality stays empty and the URL below starts its query
            // with "&" right after the base address.
            reality = String.format("?uid=%s&token=%s&deviceid=%s", AccountManager.getInstance().uid,
                    SessionManager.getInstance().token, Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val url = ServerAddressUtils.INCOME_PAGE_URL + reality + "&" + Commons.getAreaLanguageParams()
        ActivityAct.openPage(activity, url, true)

        // Reporting is skipped when either amount is null.
        if (bean.money_today != null && bean.money_total != null) {
            BaseTracerImpl("shorts_myincome")
                    .set("action", "1")
                    .set("myincome", bean.money_total)
                    .set("todayincome", bean.money_today)
                    .report()
        }
    }

    /**
     * Header holder for the default source: today's earnings, the total, and a withdraw control
     * that opens the income page.
     */
    internal class TopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val earnNumText: TextView

        val changeNumText: TextView

        val withdrawText: TextView


        init {

            earnNumText = itemView.findViewById(R.id.earn_num)
            changeNumText = itemView.findViewById(R.id.change_num)
            withdrawText = itemView.findViewById(R.id.withdraw)

        }
    }

    /**
     * Header holder for the coc source, which shows only the total.
     */
    internal class CocTopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val changeNumText: TextView

        init {
            changeNumText = itemView.findViewById(R.id.change_num)
        }

    }

    /**
     * Holds one income entry row: title, formatted time, signed amount and the divider below it.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleText: TextView
        val timeText: TextView
        val earnText: TextView
        val divider: View

        init {
            // Title and time ids come from the com.cm.crash R class, while the other ids use this
            // module's R.
            titleText = itemView.findViewById(com.cm.crash.R.id.title)
            timeText = itemView.findViewById(com.cm.crash.R.id.time)
            earnText = itemView.findViewById(R.id.earn)
            divider = itemView.findViewById(R.id.line)
        }
    }

    /**
     * Footer views that onBindViewHolder switches between the expand and collapse states.
     */
    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val moreLayout: RelativeLayout
        val directionIcon: ImageView
        val moreText: TextView
        val noDaysDes: View
        val daysDes: RelativeLayout
        private val footerStr2: TextView

        init {
            moreLayout = itemView.findViewById(R.id.more)
            directionIcon = itemView.findViewById(R.id.direction_icon)
            moreText = itemView.findViewById(R.id.more_text)
            noDaysDes = itemView.findViewById(R.id.no_days_des)
            daysDes = itemView.findViewById(R.id.days_des)
            footerStr2 = itemView.findViewById(R.id.footer_str2)
        }
    }

    class ListEmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * These values must match the type stored on each BaseIncomeBean, since both view creation
         * and binding branch on them.
         */
        val TYPE_TOP = 0
        val TYPE_ITEM = 1
        val TYPE_FOOTER = 2
        val TYPE_EMPTY = 3
        val TYPE_COC_TOP = 4
    }

}
