/*
 * Feeds a RecyclerView with a mixed daily-task list in which each entry's numeric type picks one
 * of six layouts and holders: sign-in, title divider, task, wheel, pickup box and a nested
 * horizontal balance list. Binding reads the shared signItems list, and clicks on task views read
 * the item position back from view tags written during binding. Those clicks then route either to
 * claiming a reward or to a jump target. Claiming sends an HTTP message whose callback hops to the
 * main thread, marks the bean received, plays a coin sound, credits the hosting DayTaskFragment
 * and refreshes the box item. The balance-update methods write into finaAdapter, which exists only
 * after a balance-type holder has been created.
 */
package com.cmcm.pullnew.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.cm.common.http.HttpManager
import com.cm.common.util.StringUtil
import com.cm.crash.ServiceConfigManager
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.GlobalEnv
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity
import com.cmcm.pullnew.activity.DayTaskActivity
import com.cmcm.pullnew.activity.SignDialogActivity
import com.cmcm.pullnew.activity.TaskDoublePrizeActivity
import com.cmcm.pullnew.activity.TurnplateActivity
import com.cmcm.pullnew.bean.BaseSignInItem
import com.cmcm.pullnew.bean.DayTaskBean
import com.cmcm.pullnew.bean.DoubleInfoBean
import com.cmcm.pullnew.bean.FinaInfoBean
import com.cmcm.pullnew.bean.PickBthBean
import com.cmcm.pullnew.bean.ReceiveTaskEvent
import com.cmcm.pullnew.bean.SignInBean
import com.cmcm.pullnew.bean.WheelBean
import com.cmcm.pullnew.fragment.DayTaskFragment
import com.cmcm.pullnew.message.TaskReceiveMsg
import com.cmcm.pullnew.view.DayTaskBoxView
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.shortvideo.presenter.ShortVidReporter
import com.cmcm.user.VideoShortActivity
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.config.ConfigManager

import de.greenrobot.event.EventBus

import java.math.BigDecimal

/**
 * Adapter for the day task list. Holds a list of mixed item types.
 */
class SignInAdapter(context: Activity, contextFra: Fragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Used for inflating, resources and launching screens; the wheel click also checks its
     * concrete type to choose a TurnplateActivity entry point.
     */
    var activity: Activity = context
    /**
     * Checked with is-tests before use: crediting, tracking and task forwarding happen only for a
     * DayTaskFragment, and the box callback is set only when it implements
     * DayTaskBoxView.DayTaskBoxGetReward.
     */
    var fragment: Fragment = contextFra

    /**
     * Backing data for every type lookup and bind; a null list gives a count of 0, so RecyclerView
     * never asks for positions in that case.
     */
    var signItems: ArrayList<BaseSignInItem>? = null;
    /**
     * Created lazily by playCoinSound on the first reward and reused afterwards.
     */
    var soundPool: SoundPool? = null;
    /**
     * Assigned when a FinaViewHolder is created; until then every balance-update method below does
     * nothing because its calls go through ?.
     */
    var finaAdapter: DayTaskFinaAdapter? = null
    /**
     * Read when binding the pickup box, where is_double "1" together with an open double window
     * switches the box to its double background and toast.
     */
    var doubleInfo: DoubleInfoBean? = null

    /**
     * The task button that opened the double-prize screen; receiveTaskReward disables it while the
     * request runs and re-enables it on either outcome.
     */
    private var pendingView: View? = null

    private var encodedPrimary = "YOUR_PUBLIC_KEY"
    private var separator = ":"

    private var encodedSecondary = "YOUR_SECRET_KEY"

    private var signPasswd = "0"

    /**
     * Maps item types to layouts: 1 sign-in, 2 title, 4 wheel, 5 pickup box and 6 balance list.
     * Every other type, including 3, falls through to the task layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder;
        when (viewType) {
            1 -> {
                val signView = LayoutInflater.from(activity).inflate(R.layout.day_task_sign_item, parent, false);
                holder = SignViewHolder(signView);
            }
            2 -> {
                val divView = LayoutInflater.from(activity).inflate(R.layout.day_task_title, parent, false)
                holder = DivViewHolder(divView);
            }
            4 -> {
                val wheelView = LayoutInflater.from(activity).inflate(R.layout.day_task_wheel_item, parent, false)
                holder = WheelViewHolder(wheelView)
            }
            5 -> {
                val bthView = LayoutInflater.from(activity).inflate(R.layout.day_task_pickup_bth_item, parent, false)
                holder = DayTaskBthViewHolder(bthView)
            }
            6 -> {
                val finaView = LayoutInflater.from(activity).inflate(R.layout.day_task_fina_item, parent, false)
                holder = FinaViewHolder(finaView)
            }
            else -> {
                val taskView = LayoutInflater.from(activity).inflate(R.layout.day_tast_item, parent, false);
                holder = TaskViewHolder(taskView);
            }
        }
        return holder;
    }

    /**
     * Returns the bean's own type field, so the values that beans carry must match the cases in
     * onCreateViewHolder and onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val item: BaseSignInItem = signItems!![position];
        return item.type;
    }

    override fun getItemCount(): Int {
        return if (signItems != null) signItems!!.size else 0
    }

    /**
     * Recovers the bean by position and casts it to the class that matches its type. A bean whose
     * type disagrees with its class fails the cast.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var item: BaseSignInItem = signItems!![position];
        when (item.type) {
            1 -> {
                var signItem = signItems!![position] as SignInBean;
                val viewHolder: SignViewHolder = holder as SignViewHolder;
                viewHolder!!.itemView.findViewById<TextView>(R.id.itemSignTitle).setText(signItem.description_primary);
                viewHolder!!.itemView.findViewById<TextView>(R.id.itemSignSubTitle).setText(signItem.description_secondary);
                // sign_hasDone 1 switches to the done background and text. The click listener
                // below is attached in both states, so the dialog opens either way.
                if (signItem.sign_hasDone == 1) {
                    viewHolder!!.itemView.findViewById<TextView>(R.id.btnSignIn).setBackground(ContextCompat.getDrawable(activity, R.drawable.pull_new_day_task_already_sign_btn_bg))
                    viewHolder!!.itemView.findViewById<TextView>(R.id.btnSignIn).setText(activity.resources.getString(R.string.day_btn_sign_in_done))
                } else {
                    viewHolder!!.itemView.findViewById<TextView>(R.id.btnSignIn).setBackground(ContextCompat.getDrawable(activity, R.drawable.pull_new_day_task_sign_btn_bg))
                    viewHolder!!.itemView.findViewById<TextView>(R.id.btnSignIn).setText(activity.resources.getString(R.string.day_btn_sign_in))
                }
                viewHolder!!.itemView.findViewById<TextView>(R.id.btnSignIn).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        SignDialogActivity.startForResult(activity, "sourceDayTask")
                    }
                });
            }
            2 -> {
                // do nothing here
            }
            // The wheel text is the only per-item binding; sizing and the click handler are set
            // once in WheelViewHolder.
            4 -> {
                val wheelBean = signItems!![position] as WheelBean
                holder.itemView.findViewById<TextView>(R.id.wheel_text)!!.text = wheelBean.prize_wheel
            }
            5 -> {
                var boxBean: PickBthBean = signItems!!.get(position) as PickBthBean
                var itemView: View = holder.itemView
                var dayTaskBoxView: DayTaskBoxView = itemView.findViewById(R.id.box_view)
                dayTaskBoxView.setData(boxBean.list, boxBean.task_hasDone, doubleInfo)
                // Both conditions must hold for the double look: the double window is still open
                // and the server flagged is_double as "1". The toast string is formatted with
                // progress_rate.
                if (!isDoubleWindowClosed() && doubleInfo?.is_double == "1") {
                    dayTaskBoxView.setBackgroundResource(R.drawable.day_task_pick_double_bg)
                    holder.itemView.findViewById<TextView>(R.id.day_task_box_double_toast).visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(R.id.day_task_box_double_toastImg).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.day_task_box_double_toast).setText(activity.resources.getString(R.string.day_task_box_double_toast, doubleInfo?.progress_rate))
                } else {
                    holder.itemView.findViewById<TextView>(R.id.day_task_box_double_toast).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.day_task_box_double_toastImg).visibility = View.GONE
                }

                // Hands the fragment to the box view as its reward callback, but only when the
                // fragment implements the box's callback interface.
                val fragment = this.fragment
                if (fragment is DayTaskBoxView.DayTaskBoxGetReward) {
                    val view = holder.itemView
                    val dayTaskBoxView = view.findViewById<DayTaskBoxView>(R.id.box_view)
                    dayTaskBoxView.setCallBack(fragment)
                }
                // The popup is shown only on the first bind of a box item for this adapter
                // instance, because the flag is cleared before showing it.
                if (needsBoxAnimation) {
                    needsBoxAnimation = false
                    val view = holder.itemView
                    val dayTaskBoxView = view.findViewById<DayTaskBoxView>(R.id.box_view)
                    dayTaskBoxView.showPopupOnLayout(activity)
                }
            }
            // pendingRefresh lives on the nested adapter, so finaList is appended only once per
            // adapter instance; rebinding without that guard would add the same beans again. Later
            // binds only notify.
            6 -> {
                val finaHolder = holder
                val dayTaskFina = finaHolder.itemView.findViewById<RecyclerView>(R.id.dayTaskFina)
                val baseFinaAdapter = dayTaskFina.adapter as DayTaskFinaAdapter
                val beanList = finaList
                if (!baseFinaAdapter.pendingRefresh) {
                    baseFinaAdapter.items.addAll(beanList)
                    baseFinaAdapter.notifyDataSetChanged()
                    baseFinaAdapter.pendingRefresh = true
                }
                baseFinaAdapter.notifyDataSetChanged()
            }
            3 -> {
                var viewHolder: TaskViewHolder = holder as TaskViewHolder;
                var dayItem: DayTaskBean = signItems!![position] as DayTaskBean;
                // The last row gets the larger size_50 bottom margin and every other row gets
                // size_10. Both branches set it because holders are recycled between positions.
                if (position == signItems!!.size - 1) {
                    val layoutParams = viewHolder.itemView.findViewById<CardView>(R.id.cardViewRoot).layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.bottomMargin = activity.resources.getDimension(R.dimen.size_50).toInt()
                    viewHolder.itemView.findViewById<CardView>(R.id.cardViewRoot).layoutParams = layoutParams
                } else {
                    val layoutParams = viewHolder.itemView.findViewById<CardView>(R.id.cardViewRoot).layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.bottomMargin = activity.resources.getDimension(R.dimen.size_10).toInt()
                    viewHolder.itemView.findViewById<CardView>(R.id.cardViewRoot).layoutParams = layoutParams
                }
                viewHolder!!.itemView.findViewById<TextView>(R.id.itemTitle).setText(dayItem.description_primary);
                // Clamps the title to its measured text width, capped at 150dp. For example, with
                // density 3 the cap is 450px, so a title measuring 400px gets width 400 and one
                // measuring 600px gets 450.
                val textMeasureWidth = viewHolder!!.itemView.findViewById<TextView>(R.id.itemTitle).paint.measureText(dayItem.description_primary)
                val maxLength = DimenUtils.dp2px(150f)
                if (textMeasureWidth > maxLength) {
                    viewHolder!!.itemView.findViewById<TextView>(R.id.itemTitle).setWidth(maxLength)
                } else {
                    viewHolder!!.itemView.findViewById<TextView>(R.id.itemTitle).setWidth(textMeasureWidth.toInt())
                }
                viewHolder!!.itemView.findViewById<TextView>(R.id.itemSub).setText(dayItem.description_secondary)
                viewHolder!!.itemView.findViewById<TextView>(R.id.itemGold).setText(" x " + StringUtil.formatTrimmedDecimal(dayItem!!.money_value))
                // finish_status 0 means in progress and shows day_count / threshold (3 of 5 gives
                // 60% and "3 / 5"), 1 means claimable with a full bar, and 2 means received with
                // an empty bar and the receive icon shown. Other values leave the recycled views
                // as they were.
                when (dayItem.finish_status) {
                    0 -> {
                        run {
                            var currentProgress: Float = dayItem.day_count.toFloat() / dayItem.threshold.toFloat() * 100
                            viewHolder!!.itemView.findViewById<ProgressBar>(R.id.progress_btn).setProgress(currentProgress.toInt())
                            val progressText = dayItem.day_count.toString() + " / " + dayItem.threshold.toString()
                            viewHolder!!.itemView.findViewById<TextView>(R.id.progress_txt).text = progressText
                            viewHolder!!.itemView.findViewById<ImageView>(R.id.receive_icon).visibility = View.GONE
                        }
                    }
                    1 -> {
                        run {
                            viewHolder!!.itemView.findViewById<ProgressBar>(R.id.progress_btn).setProgress(100)
                            val progressText = activity.getString(R.string.pull_new_day_task_draw)
                            viewHolder!!.itemView.findViewById<TextView>(R.id.progress_txt).text = progressText
                            viewHolder!!.itemView.findViewById<ImageView>(R.id.receive_icon).visibility = View.GONE
                        }
                    }
                    2 -> {
                        run {
                            viewHolder!!.itemView.findViewById<ProgressBar>(R.id.progress_btn).setProgress(0)
                            val progressText = activity.getString(R.string.pull_new_day_task_received)
                            viewHolder!!.itemView.findViewById<TextView>(R.id.progress_txt).text = progressText
                            viewHolder!!.itemView.findViewById<ImageView>(R.id.receive_icon).visibility = View.VISIBLE
                        }
                    }
                }
                // The holder's click listeners read these tags to find the bean, so the tags must
                // be refreshed on every bind or a recycled view would act on an old position.
                viewHolder!!.itemView.findViewById<ProgressBar>(R.id.progress_btn).tag = position
                viewHolder!!.itemView.findViewById<TextView>(R.id.progress_txt).tag = position
                viewHolder!!.itemView.findViewById<RelativeLayout>(R.id.itemContainer).tag = position
            }
        }
    }

    /**
     * Expects the clicked view to carry an Int position tag set during binding and ignores
     * positions past the end of the list. A claimable task is paid at once when the double window
     * is closed; otherwise the double-prize screen opens with the symbol, the amount and the
     * position. An in-progress task jumps to its target instead.
     */
    fun onTaskButtonClick(btnGo: View) {
        val position = btnGo.tag as Int
        if ((signItems?.size as Int) > position) {
            val item = signItems!![position]
            if (item is DayTaskBean) {
                if (item.finish_status == 1) {
                    if (isDoubleWindowClosed()) {
                        receiveTaskReward(position, false)
                    } else {
                        TaskDoublePrizeActivity.startWithTaskPos(activity, "sourcetask", item.symbol + " " + item.money_value, position)
                        pendingView = btnGo
                    }
                } else if (item.finish_status == 0) {
                    dispatchTaskJump(item, position)
                }
            }
        }
    }

    /**
     * Treats the window as closed when the double-prize toast was recorded within the last day, or
     * when the carrier check fails. A stored time of 0 counts as never shown, so the toast-time
     * test is false in that case.
     */
    private fun isDoubleWindowClosed(): Boolean {
        val lastTime = ConfigManager.getInstance().doublePrizeToast
        // the double prize toast counts as shown for one day
        val isInToastTimeRange = lastTime != 0L && System.currentTimeMillis() - ConfigManager.getInstance().doublePrizeToast!! < 86400000L
        val isChina = GlobalEnv.isChinaOrVietnamCarrier(activity)
        return if (isInToastTimeRange || !isChina) {
            true
        } else {
            false
        }
    }

    /**
     * The server answer may arrive off the main thread, so both outcomes post their UI work to a
     * main-looper Handler. On success the bean becomes received (2) and the fragment is credited
     * with the doubled amount when isDouble is set. The first type-5 item then takes the returned
     * count as task_hasDone.
     */
    fun receiveTaskReward(position: Int, isDouble: Boolean) {
        val item = signItems!![position] as DayTaskBean
        pendingView?.isEnabled = false
        val msg = TaskReceiveMsg(item.type_id, object : AsyncActionCallback {
            override fun onResult(status: Int, obj: Any?) {
                val handler = Handler(Looper.getMainLooper())
                if (status == 1 && obj is TaskReceiveMsg.ResultBean) {
                    handler.post(object : Runnable {
                        override fun run() {
                            pendingView?.isEnabled = true
                            // Only tasks with type_id "1" broadcast a ReceiveTaskEvent on the
                            // EventBus.
                            if (item.type_id == "1") {
                                EventBus.getDefault().post(ReceiveTaskEvent())
                            }
                            playCoinSound()
                            item.finish_status = 2
                            notifyItemChanged(position)
                            if (fragment is DayTaskFragment) {
                                if (isDouble) {
                                    (fragment as DayTaskFragment).addMoney(doubleAmount(item.money_value))
                                } else {
                                    (fragment as DayTaskFragment).addMoney(item.money_value)
                                }
                                DayTaskFragment.trackTaskCenter(4, item.type_id, "")
                            }
                            val range = signItems!!.indices
                            for (index in range.first..range.last) {
                                if (signItems?.get(index)!!.type == 5) {
                                    val pickBthBean = signItems?.get(index) as PickBthBean?
                                    pickBthBean!!.task_hasDone = obj.count
                                    notifyItemChanged(index)
                                    break
                                }
                            }
                        }
                    })
                } else {
                    handler.post(object : Runnable {
                        override fun run() {
                            pendingView?.isEnabled = true
                        }
                    })
                }
            }
        })
        HttpManager.getInstance().add(msg)
    }

    /**
     * Adds the value to itself with BigDecimal, so "1.5" gives "3.0" and "2" gives "4". An empty
     * or unparsable string yields "", which is what is then passed to addMoney.
     */
    private fun doubleAmount(amount: String): String {
        if (TextUtils.isEmpty(amount)) return ""
        try {
            val decimal = BigDecimal(amount)
            return decimal.add(decimal).toString()
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * Always tracks the click when the host is a DayTaskFragment, then routes by jump: 1 or 2
     * opens the short-video page, 3 opens the recorder, and 4 to 6 go to the fragment. Any other
     * value only tracks.
     */
    private fun dispatchTaskJump(item: DayTaskBean, position: Int) {
        if (fragment is DayTaskFragment) {
            DayTaskFragment.trackTaskCenter(1, item.type_id, "")
        }
        when (item.jump) {
            1, 2 -> {
                openShortVideoPage(item)
            }
            3 -> {
                openShortVideoRecorder()
            }
            4, 5, 6 -> {
                forwardTaskClick(item, position)
            }
        }
    }

    /**
     * CLEAR_TOP reuses an existing VideoShortActivity in the task stack. The bean itself is passed
     * as the Parcelable route extra, along with a byte page-from marker.
     */
    private fun openShortVideoPage(item: DayTaskBean) {
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.setClass(activity, VideoShortActivity::class.java)
        intent.putExtra("extra_pagefrom", 10.toByte())
        intent.putExtra("msg_route", item as Parcelable)
        activity.startActivity(intent)
    }

    /**
     * Clears the "short_video_new" preference and reports the click before and after launching the
     * recorder with no music arguments.
     */
    private fun openShortVideoRecorder() {
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setBooleanPref(
                "short_video_new", false)
        ShortVidReporter.reportClick(1)
        ShortVideoRecorderActivity.launchWithMusic(activity, 0, null, null, null, null)
        BaseTracerImpl("shorts_video_click").report()
    }

    private fun forwardTaskClick(item: DayTaskBean, position: Int) {
        if (fragment is DayTaskFragment) {
            (fragment as DayTaskFragment).handleTask(item, position)
        }
    }

    /**
     * The task turns claimable only when the count lands exactly on the threshold; for example, 4
     * to 5 with a threshold of 5 sets status 1. Counts already at or past the threshold only
     * increase.
     */
    fun incrementDayCount(item: DayTaskBean, position: Int) {
        item.day_count = item.day_count + 1
        if (item.day_count == item.threshold) {
            item.finish_status = 1
            item.description_button = activity.resources.getString(R.string.pull_new_day_task_draw)
        }
        notifyItemChanged(position)
    }

    /**
     * Marks the first type-1 bean as signed and moves its sign_index up by one, remembering its
     * position in signPosition for the refresh. The first type-5 box then gets the passed number
     * as its task_hasDone text.
     */
    fun markSignedIn(updateSignInUi: Int) {
        if ((signItems?.size as Int) > 0) {
            var itemSignIn: SignInBean? = null
            if (signItems != null && signItems!!.size > 0) {
                for (index in signItems!!.indices) {
                    if (signItems!![index].type == 1) {
                        itemSignIn = signItems!![index] as SignInBean
                        signPosition = index
                        break
                    }
                }
            }
            if (itemSignIn == null) {
                itemSignIn = SignInBean(0, 0, "", "")
            }
            itemSignIn!!.sign_hasDone = 1
            itemSignIn!!.sign_index = itemSignIn!!.sign_index + 1
            notifyItemChanged(signPosition)
        }
        // The box loop runs even when the list is empty, but the empty range then yields no
        // iterations.
        val range = signItems!!.indices
        for (index in range.first..range.last) {
            if (signItems!![index].type == 5) {
                var boxBean: PickBthBean = signItems!!.get(index) as PickBthBean
                boxBean.task_hasDone = updateSignInUi.toString()
                notifyItemChanged(index)
                break
            }
        }
    }

    /**
     * Written by markSignedIn before notifyItemChanged(signPosition) and starts at 0.
     */
    private var signPosition = 0
    /**
     * The first call builds a one-stream pool and plays as soon as the load-complete listener
     * fires. Later calls play right away, assuming the loaded sample has id 1.
     */
    fun playCoinSound() {
        if (soundPool == null) {
            soundPool = SoundPool(
                    1,
                    AudioManager.STREAM_MUSIC,
                    0)
            soundPool!!.load(activity, R.raw.coin, 1)
            soundPool?.setOnLoadCompleteListener(object : SoundPool.OnLoadCompleteListener {
                override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
                    this@SignInAdapter.soundPool?.play(1, 1f, 1f, 1, 0, 1f)
                }
            })
        } else {
            soundPool!!.play(1, 1f, 1f, 1, 0, 1f)
        }
    }

    /**
     * Balance beans appended once into the nested adapter when the balance row is first bound.
     */
    var finaList = ArrayList<FinaInfoBean>()
    /**
     * Replaces the cos value shown by the nested adapter and refreshes it. Nothing happens before
     * a balance holder exists.
     */
    fun updateFinaCount(balance: String) {
        finaAdapter?.setCosValue(balance)
        finaAdapter?.notifyDataSetChanged()
    }

    /**
     * Expects two amounts joined by a comma and returns early without a comma or with an invalid
     * part. "0.1,0.2" adds 0.1 to the adapter's eth value and 0.2 to its btc value. The btc side
     * falls back to "0" when null; the eth side has no such fallback.
     */
    fun addSplitAmounts(string: String, isBoardcastData: Boolean) {

        if (!string.contains(",")) return

        // The animation flags are set before validation, so they stay changed even when a part is
        // rejected below.
        finaAdapter?.btcAnimPending = isBoardcastData
        finaAdapter?.ethAnimPending = isBoardcastData
        val comma = string.indexOf(",")

        var firstValue: String = string.substring(0, comma)
        var secondValue: String = string.substring(comma + 1, string.length)
        if (!isValidAmount(firstValue)) {
            return
        }

        if (!isValidAmount(secondValue)) {
            return
        }

        val btcSum = BigDecimal(finaAdapter?.ethValue).add(BigDecimal(firstValue))
        finaAdapter?.apply {
            setEthValue(btcSum.toString())
        }
        val ethSum = BigDecimal(
                finaAdapter?.btcValue
                        ?: "0").add(BigDecimal(secondValue))
        finaAdapter?.apply {
            setBtcValue(ethSum.toString())
        }

        finaAdapter?.notifyDataSetChanged()
    }

    /**
     * With isAdd the amount is summed onto the current btc value (0.5 plus 0.25 gives 0.75);
     * without it the current value is replaced. The animation flag follows isBroadcastData.
     */
    fun updateFinaAmounts(btcAmount: String, isAdd: Boolean, isBroadcastData: Boolean) {
        var btcAmount = btcAmount
        if (!isValidAmount(btcAmount)) {
            return
        }
        finaAdapter?.btcAnimPending = isBroadcastData

        if (isAdd) {
            val sum = BigDecimal(finaAdapter?.btcValue).add(BigDecimal(btcAmount))
            btcAmount = sum.toString()
        }
        finaAdapter?.apply {
            setBtcValue(btcAmount)
        }
        finaAdapter?.notifyDataSetChanged()
    }

    /**
     * Same add-or-replace rule as updateFinaAmounts, but applied to the eth value and its
     * animation flag.
     */
    fun addFinaAmounts(ethAmount: String, isAdd: Boolean, isBroadcastData: Boolean) {
        var ethAmount = ethAmount
        if (!isValidAmount(ethAmount)) {
            return
        }
        finaAdapter?.ethAnimPending = isBroadcastData

        if (isAdd) {
            val sum = BigDecimal(finaAdapter?.ethValue).add(BigDecimal(ethAmount))
            ethAmount = sum.toString()
        }
        finaAdapter?.apply {
            setEthValue(ethAmount)
        }
        finaAdapter?.notifyDataSetChanged()
    }

    /**
     * Always adds to the current cos value (10 plus 2.5 gives 12.5). isAdd only drives the cos
     * animation flag, and only row 0 of the nested list is refreshed.
     */
    fun setFinaBalance(isAdd: Boolean, postBalance: String) {

        if (!isValidAmount(postBalance)) {
            return
        }

        finaAdapter?.cosAnimPending = isAdd
        val sum = BigDecimal(finaAdapter?.cosValue).add(BigDecimal(postBalance))
        finaAdapter?.apply {
            setCosValue(sum.toString())
        }
        finaAdapter?.notifyItemChanged(0)
    }

    /**
     * Cleared after the first box bind so the box popup appears once per adapter instance.
     */
    private var needsBoxAnimation = true

    inner class DivViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    /**
     * Holds the connector views to the left and right of one day marker; the first marker has no
     * left view and the last has no right view.
     */
    class SignLine(leftView: View?, rightView: View?) {
        private val leftView: View? = leftView
        private var rightView: View? = rightView
    }

    /**
     * Sizes the banner once to 90% of the screen width at a 16:9 aspect. A 1080px screen gives 972
     * by 182. The click is tracked and opens the turnplate through the entry point that matches
     * the host activity's type.
     */
    inner class WheelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            val container = itemView.findViewById<RelativeLayout>(R.id.wheel_container)
            val layoutParams = container.layoutParams
            layoutParams.width = (DimenUtils.getScreenWidth() * 0.9).toInt()
            layoutParams.height = layoutParams.width * 3 / 16
            container.layoutParams = layoutParams
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (activity is DayTaskActivity) {
                        BaseTracerImpl("shorts_biground_show").set("action", 2).report()
                        TurnplateActivity.startFromDayTask((activity as DayTaskActivity))
                    }

                    if (activity is VideoShortActivity) {
                        BaseTracerImpl("shorts_biground_show").set("action", 2).report()
                        TurnplateActivity.startFromVideoShort((activity as VideoShortActivity))
                    }
                }
            })
        }
    }

    inner class DayTaskBthViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    /**
     * Looks up the five day-state views, five reward views and five connector pairs once, so they
     * are not searched for again on each bind.
     */
    inner class SignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dayStateViews = ArrayList<TextView>(5)
        private val dayGoldViews = ArrayList<TextView>(5)
        private val signLines = ArrayList<SignLine>(5)

        init {
            dayStateViews.add(itemView.findViewById<TextView>(R.id.dayState1))
            dayStateViews.add(itemView.findViewById<TextView>(R.id.dayState2))
            dayStateViews.add(itemView.findViewById<TextView>(R.id.dayState3))
            dayStateViews.add(itemView.findViewById<TextView>(R.id.dayState4))
            dayStateViews.add(itemView.findViewById<TextView>(R.id.dayState5))

            dayGoldViews.add(itemView.findViewById<TextView>(R.id.daySignGold1))
            dayGoldViews.add(itemView.findViewById<TextView>(R.id.daySignGold2))
            dayGoldViews.add(itemView.findViewById<TextView>(R.id.daySignGold3))
            dayGoldViews.add(itemView.findViewById<TextView>(R.id.daySignGold4))
            dayGoldViews.add(itemView.findViewById<TextView>(R.id.daySignGold5))

            val signLineRight1 = itemView.findViewById<View>(R.id.line1_right)
            signLines.add(SignLine(null, signLineRight1))

            val signLineLeft2 = itemView.findViewById<View>(R.id.line2_left)
            val signLineRight2 = itemView.findViewById<View>(R.id.line2_right)
            signLines.add(SignLine(signLineLeft2, signLineRight2))

            val signLineLeft3 = itemView.findViewById<View>(R.id.line3_left)
            val signLineRight3 = itemView.findViewById<View>(R.id.line3_right)
            signLines.add(SignLine(signLineLeft3, signLineRight3))

            val signLineLeft4 = itemView.findViewById<View>(R.id.line4_left)
            val signLineRight4 = itemView.findViewById<View>(R.id.line4_right)
            signLines.add(SignLine(signLineLeft4, signLineRight4))

            val signLineLeft5 = itemView.findViewById<View>(R.id.line5_left)
            signLines.add(SignLine(signLineLeft5, null))
        }
    }

    /**
     * View holder of a day task item.
     * @param itemView root view of the dayTaskItem
     */
    inner class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * All three click targets resolve their bean through the position tags that
         * onBindViewHolder writes.
         */
        init {
            // Progress bar and progress text both act as the task button
            itemView.findViewById<ProgressBar>(R.id.progress_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onTaskButtonClick(itemView.findViewById<ProgressBar>(R.id.progress_btn))
                }
            });
            itemView.findViewById<TextView>(R.id.progress_txt).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onTaskButtonClick(itemView.findViewById<TextView>(R.id.progress_txt))
                }
            });
            itemView.findViewById<RelativeLayout>(R.id.itemContainer).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A tapped row runs the jump while in progress. Once claimable or received,
                    // only jump types 5 and 6 are forwarded to the fragment; other types do
                    // nothing.
                    var itemViewPosition: Int = itemView.findViewById<RelativeLayout>(R.id.itemContainer).tag as Int
                    if ((signItems?.size as Int) > itemViewPosition) {
                        var item = signItems!![itemViewPosition]
                        if (item is DayTaskBean) {
                            if (item!!.finish_status == 0) {
                                dispatchTaskJump(item, itemViewPosition)
                            } else {
                                if (item!!.finish_status != 0 && (item!!.jump == 5 || item!!.jump == 6)) {
                                    forwardTaskClick(item, itemViewPosition)
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Each new balance holder creates a fresh nested adapter and stores it in finaAdapter, so
     * later balance updates target the adapter of the most recently created holder.
     */
    inner class FinaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            val layoutManager = android.support.v7.widget.LinearLayoutManager(activity)
            layoutManager.orientation = android.support.v7.widget.LinearLayoutManager.HORIZONTAL
            itemView.findViewById<RecyclerView>(R.id.dayTaskFina).layoutManager = layoutManager
            finaAdapter = DayTaskFinaAdapter(activity)
            itemView.findViewById<RecyclerView>(R.id.dayTaskFina).adapter = finaAdapter
            finaAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Rejects empty strings, the literal text "null" and a single space. Any other string is
         * passed on to BigDecimal as is.
         */
        private fun isValidAmount(amount: String): Boolean {
            return !TextUtils.isEmpty(amount) && !amount.equals("null") && !amount.equals(" ")
        }
    }
}
