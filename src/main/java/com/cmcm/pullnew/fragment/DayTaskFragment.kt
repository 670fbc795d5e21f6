/*
 * Builds and drives the daily task page: a list of sign-in, task, box and balance rows fed by
 * SignInPresenter, a title bar that switches to the balance once scrolled, and the reward flows
 * around those rows. The presenter calls back onDataLoaded or onLoadFailed, and onDataLoaded
 * reshapes the raw item list before handing it to SignInAdapter. Results come back through
 * onActivityResult (by request code), through onReward (from box views) and through ad listener
 * callbacks, and each one updates the adapter, money or the title. Balances live both in the
 * instance field money and in the companion fields, and the companion fields outlive the fragment
 * so they can be replayed on the next load. onViewCreated must run before any of these paths,
 * because it creates the adapter, presenter and no-net view that they all use.
 */
package com.cmcm.pullnew.fragment

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.OnCompositionLoadedListener
import com.cm.common.http.HttpManager
import com.cm.common.util.StringUtil
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.game.util.VideoDownloader
import com.cmcm.match.presenter.MatchVideoDownloader
import com.cmcm.notification.ActivityAct
import com.cmcm.otherlibrary.advert.admob.AdMobFactory
import com.cmcm.otherlibrary.advert.admob.BaseAdMob
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsAdListener
import com.cmcm.pullnew.activity.DayTaskActivity
import com.cmcm.pullnew.adapter.SignInAdapter
import com.cmcm.pullnew.bean.BaseSignInItem
import com.cmcm.pullnew.bean.DayTaskBean
import com.cmcm.pullnew.bean.DoubleInfoBean
import com.cmcm.pullnew.bean.FinaInfoBean
import com.cmcm.pullnew.bean.PickBthItemBean
import com.cmcm.pullnew.bean.PickMoneyBean
import com.cmcm.pullnew.message.DailyTaskReportMessage
import com.cmcm.pullnew.message.ReportAdFinMsg
import com.cmcm.pullnew.presenter.IView
import com.cmcm.pullnew.presenter.SignInPresenter
import com.cmcm.pullnew.view.DayTaskBoxView
import com.cmcm.pullnew.view.PickUpBoxDialog
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.Commons
import com.cmcm.user.VideoShortActivity
import com.cmcm.user.account.AccountManager
import com.cmcm.user.fra.BaseFra
import com.cmcm.util.ToastUtils
import com.cmcm.view.presenter.NoNetViewPresenter
import com.cmcm.validateText

import java.math.BigDecimal

class DayTaskFragment : BaseFra(), DayTaskActivity.OnWindowFocusChange, IView<ArrayList<BaseSignInItem>>, DayTaskBoxView.DayTaskBoxGetReward {
    private lateinit var mActivity: BaseActivity
    lateinit var adapter: SignInAdapter

    /**
     * Balance string read from the first type-6 item; "", " " and "null" all count as no balance,
     * in addMoney and refreshTitles.
     */
    private var money = ""
    private var ethMoney = ""
    private var btcMoney = ""
    /**
     * Holds [eth, btc] amounts for a combined box, read by PickUpBoxDialog when
     * playLottieAnimation gets an empty money.
     */
    private val moneyPair = arrayOf("", "")
    var presenter: SignInPresenter? = null
    /**
     * Vertical scroll in pixels summed from onScrolled deltas and compared with
     * DayTaskActivity.PULL_HEIGHT to decide title text and isShortPull.
     */
    var scrollOffset = 0
        get() = field
        set(scroll) {
            field = scroll
        }
    private var noNetPresenter: NoNetViewPresenter? = null
    private var interstitialAd: BaseAdMob? = null
    private val adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private val rewardAdUnitId = "YOUR_REWARDED_AD_UNIT_ID"

    /**
     * Read by RewardedAdListener to show the ad; this fragment forwards resume, pause and destroy
     * to it.
     */
    internal var rewardAd: BaseAdMob? = null
    /**
     * Set from the box result in onActivityResult (request 111) and read later in onReward to
     * double the amounts.
     */
    private var isDouble = false
        get() = field
        set(double) {
            field = double
        }

    companion object {
        /**
         * Companion values, so they are shared by all instances and survive recreation;
         * onDataLoaded replays them into the adapter.
         */
        var sBalance = ""
        var sBthBalance = ""

        /**
         * Reports a shorts_task_center event; onDataLoaded sends action 2 with the presenter's
         * typeIds as finished.
         */
        fun trackTaskCenter(action: Int, typeId: String, finished: String) {
            BaseTracerImpl("shorts_task_center")
                    .put("action", action)
                    .put("type_id", typeId)
                    .put("finished", finished)
                    .report()
        }

    }

    /**
     * Guard: a missing title layout means the view is gone, so nothing is touched.
     */
    override fun onDataLoaded(data: ArrayList<BaseSignInItem>) {
        if (isDetached) return

        this.noNetPresenter?.hide()
        if (view?.findViewById<RelativeLayout>(R.id.titleLayoutWhite) == null) return

        view!!.findViewById<RelativeLayout>(R.id.titleLayoutWhite).visibility = View.VISIBLE
        view!!.findViewById<RelativeLayout>(R.id.titleLayoutBlack).visibility = View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).visibility = View.VISIBLE
        view!!.findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
        val a = this.adapter
        // the double-reward entry goes to the adapter and leaves the list
        val count = data.size
        var index = 0
        while (index < count) {
            val item = data[index]
            // Only the first type-7 item is taken; the loop stops after removing it, so the
            // shifted indices are never read.
            if (item.type == 7) {
                a.doubleInfo = item as DoubleInfoBean
                data.removeAt(index)
                break
            }
            ++index
        }

        val l = data.size
        for (i in 0 until l) {
            // The first type-6 item supplies money; the cast assumes type 6 is always a
            // FinaInfoBean.
            if (data[i].type == 6) {
                var finaInfoBean:FinaInfoBean = data[i] as FinaInfoBean
                money = finaInfoBean.money
                break
            }
        }
        var i = 0
        val e = data.size - 1
        val bean = data
        val a1 = a
        // Appends every FinaInfoBean to adapter.finaList; when the list is empty e is -1 and the
        // loop is skipped.
        if (i <= e) {
            do {
                if (bean[i] is FinaInfoBean) {
                    val list = a1.finaList
                    list.add(bean[i] as FinaInfoBean)
                }
                if (i == e)
                    break
                i++
            } while (true)
        }

        if (a1.finaList.size > 0) {
            bean.removeAll(a1.finaList)
        }
        val finaInfoBean: FinaInfoBean = FinaInfoBean("", "", "", "", "")
        // A blank FinaInfoBean becomes row 0. Example: [Fina, Day, Double(7), Box] ends as
        // doubleInfo=Double, finaList=[Fina], money from Fina, and rows [blank, Day, Box].
        bean.add(0, finaInfoBean!!)
        a1.signItems = bean
        this.adapter.notifyDataSetChanged()
        adapter.updateFinaCount(money)
        if (!TextUtils.isEmpty(sBalance)) showEthResult(sBalance, false)
        if (!TextUtils.isEmpty(sBthBalance)) showBtcResult(sBthBalance, false)
        var typeIds = presenter?.typeIds ?: ""
        trackTaskCenter(2, "", typeIds)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            View? {
        return inflater.inflate(R.layout.fragment_day_task, container, false)
    }

    private var showBackArrow = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be DayTaskActivity or VideoShortActivity; with any other host mActivity
        // stays uninitialized and the adapter creation below throws.
        activity.let {
            if (it is DayTaskActivity) {
                this.mActivity = it
                (mActivity as DayTaskActivity).focusListener = this
            } else if (it is VideoShortActivity) {
                this.mActivity = it
            }
        }
        // Reports the daily task visit; EmptyAsyncCallback drops the reply.
        var msg = DailyTaskReportMessage(AccountManager.getInstance().uid, EmptyAsyncCallback)
        HttpManager.getInstance().add(msg)

        val from = arguments?.getInt("extra_pagefrom", 0) ?: 0
        showBackArrow = arguments?.getBoolean("is_show_back_arrow", true) ?: true
        ("parseIntent = from = " + from).validateText()
        // An enter event is reported only when a nonzero source came in the arguments.
        if (from != 0)
            BaseTracerImpl("shorts_task_enter")
                    .put("source", from)
                    .put("types", 2)
                    .report()
        view!!.findViewById<ImageView>(R.id.btnBackBlack).visibility = if (showBackArrow) View.VISIBLE else View.GONE
        var mTitleTextSwitcherBlack = view!!.findViewById<TextSwitcher>(R.id.title_black)

        if (mTitleTextSwitcherBlack != null) {
            // Both switchers need a factory before setCurrentText or setText can be used; black
            // titles get black text and white titles get white text.
            mTitleTextSwitcherBlack.setFactory(object : ViewSwitcher.ViewFactory {
                override fun makeView(): View {
                    val tv = TextView(context)
                    tv.setTextColor(Color.parseColor("#000000"))
                    tv.setSingleLine()
                    tv.textSize = 16f
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.gravity = Gravity.CENTER_HORIZONTAL
                    return tv
                }
            })
        }

        var mTitleTextSwitcherWhite = view!!.findViewById<TextSwitcher>(R.id.title_white)

        if (mTitleTextSwitcherWhite != null) {
            mTitleTextSwitcherWhite.setFactory(object : ViewSwitcher.ViewFactory {
                override fun makeView(): View {
                    val tv = TextView(context)
                    tv.setTextColor(Color.parseColor("#FFFFFFFF"))
                    tv.setSingleLine()
                    tv.textSize = 16f
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.gravity = Gravity.CENTER_HORIZONTAL
                    return tv
                }
            })
        }

        this.adapter = SignInAdapter(mActivity, this)
        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).adapter = adapter

        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).itemAnimator?.let {
            if (it is SimpleItemAnimator) {
                it.setSupportsChangeAnimations(false)
            }
        }
        // With no item animator, adapter changes redraw rows in place without animation.
        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).itemAnimator = null

        view!!.findViewById<ImageView>(R.id.btnBackWhite).setOnClickListener {
            mActivity.onBackPressed()
        }
        view!!.findViewById<ImageView>(R.id.btnBackBlack).setOnClickListener {
            mActivity.onBackPressed()
        }

        view!!.findViewById<ImageView>(R.id.RigthWhiteBtn).setOnClickListener {
            openActivityUrl()
        }
        view!!.findViewById<ImageView>(R.id.RigthBlackBtn).setOnClickListener {
            openActivityUrl()
        }

        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).also {
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Deltas are summed, and the total is reset to 0 whenever the list reports it
                    // is at the top, so accumulated drift cannot keep the balance title showing.
                    scrollOffset = scrollOffset + dy
                    if (view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).computeVerticalScrollOffset() == 0) {
                        scrollOffset = 0
                    }
                    refreshTitles()
                }

            })
        }

        val emptyView = view!!.findViewById<LinearLayout>(R.id.try_again_container)
        noNetPresenter = NoNetViewPresenter(emptyView)
        noNetPresenter!!.init()
        noNetPresenter!!.setOnRetryClickListener(View.OnClickListener {
            presenter?.signIn()
        })
        // The presenter is created after the adapter because onDataLoaded writes into the adapter.
        this.presenter = SignInPresenter(mActivity)
        presenter?.view = this
        loadData()

        // Initial state: black title with the page name, list hidden and spinner shown until
        // onDataLoaded or onLoadFailed swaps them.
        view!!.findViewById<RelativeLayout>(R.id.titleLayoutWhite).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.titleLayoutBlack).visibility = View.VISIBLE
        view!!.findViewById<TextSwitcher>(R.id.title_black).setCurrentText(resources.getString(R.string.day_task_title))

        noNetPresenter?.hide()
        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.loading).visibility = View.VISIBLE

        // Prefetches the box animation JSON files that playLottieAnimation later opens through
        // VideoDownloader.openVideoStream.
        MatchVideoDownloader.getInstance().download("pick_up_anim_json.json")
        MatchVideoDownloader.getInstance().download("pick_up_result_anim_json.json")
        MatchVideoDownloader.getInstance().download("pick_up_ethbox_anim_json.json")
        MatchVideoDownloader.getInstance().download("pick_up_btcethbox_anim_json.json")
        MatchVideoDownloader.getInstance().download("pick_up_btcbox_anim_json.json")
        MatchVideoDownloader.getInstance().download("pick_up_box_anim_json.json")
    }

    /**
     * Callers pass the JSON name as resDirPath, which is opened as the stream, and the asset
     * folder as file, which becomes the image assets folder. On low memory or a missing stream it
     * returns early, so no animation, background or dialog appears.
     */
    private fun playLottieAnimation(animationView: LottieAnimationView, resDirPath: String, file: String, money: String, type: Int) {
        if (Commons.isLowMemory()) return

        val stream = VideoDownloader.openVideoStream(resDirPath) ?: return
        // The stream is closed only after the composition has loaded from it.
        LottieComposition.Factory.fromInputStream(stream!!, OnCompositionLoadedListener {
            animationView.setComposition(it!!)
            animationView.setImageAssetsFolder(file)
            if (animationView.isAnimating()) {
                animationView.cancelAnimation()
            }
            animationView.clearAnimation()
            animationView.visibility = View.VISIBLE
            animationView.setProgress(0f)
            animationView.playAnimation()
            try {
                stream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        animationView.addAnimatorUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator?) {
                // At the end of the animation the listener removes itself, so the dialog opens
                // once. An empty money selects the moneyPair dialog (combined box, type 5);
                // otherwise the single amount is shown.
                if (animation!!.animatedFraction >= 1) {
                    animationView.visibility = View.GONE
                    animationView.removeUpdateListener(this)
                    val animBg = view!!.findViewById<View>(R.id.animation_bg)
                    animBg.visibility = View.GONE
                    if (money == "") {
                        PickUpBoxDialog(mActivity, this@DayTaskFragment, moneyPair, type).showBox()
                    } else {
                        PickUpBoxDialog(mActivity, this@DayTaskFragment, money, type).showBox()
                    }
                }
            }
        })
        var animBg = view!!.findViewById<View>(R.id.animation_bg)
        animBg.visibility = View.VISIBLE
    }

    private fun loadData() {
        presenter?.signIn()
    }

    /**
     * Shows the no-net view, whose retry button calls presenter.signIn again.
     */
    override fun onLoadFailed() {
        view!!.findViewById<RecyclerView>(R.id.taskRecyclerView).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.loading).visibility = View.GONE
        resources?.let {
            noNetPresenter?.setTexts(it.getString(R.string.notwork_error), it.getString(R.string.vcall_host_hint_dialog_button_try))
        }
        noNetPresenter?.show()
        view!!.findViewById<TextSwitcher>(R.id.title_black).setCurrentText(resources.getString(R.string.day_task_title))
    }

    /**
     * Only adds when money already holds a value. BigDecimal keeps decimals exact (e.g. "1.5" +
     * "0.25" = "1.75") and throws NumberFormatException on text that is not a number. Past
     * PULL_HEIGHT the black title slides to the new total; the adapter gets the increment.
     */
    fun addMoney(money: String) {
        if (this.money != "" && this.money != " " && this.money != "null") {
            this.money = BigDecimal(this.money).add(BigDecimal(money)).toString()
            var isShortPull = true
            if (scrollOffset.toFloat() >= DayTaskActivity.PULL_HEIGHT ) {
                view!!.findViewById<TextSwitcher>(R.id.title_black).inAnimation = AnimationUtils.loadAnimation(this@DayTaskFragment.context, R.anim.pull_new_day_task_slide_in)
                view!!.findViewById<TextSwitcher>(R.id.title_black).outAnimation = AnimationUtils.loadAnimation(this@DayTaskFragment.context, R.anim.pull_new_day_task_slide_out)
                view!!.findViewById<TextSwitcher>(R.id.title_black)?.setText(StringUtil.formatTrimmedDecimal(this.money))
                isShortPull = false
            }
            adapter.setFinaBalance(isShortPull, money)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A request code equal to DayTaskActivity.AUTO_CLOSE_DELAY_MS reloads the list.
        if (requestCode.equals(DayTaskActivity.AUTO_CLOSE_DELAY_MS)) {
            loadData()
        } else if (requestCode == 5000) {
            var balance = data?.getStringExtra("msg_balance") ?: ""
            if (!TextUtils.isEmpty(balance)) {
                money = balance
                adapter.updateFinaCount(balance)
            }
            var bthBalance = data?.getStringExtra("msg_bth_balance") ?: ""
            if (!TextUtils.isEmpty(bthBalance)) {
                sBalance = bthBalance
                showEthResult(sBalance, false)
            }
            var btcBalance = data?.getStringExtra("msg_btc_balance") ?: ""
            if (!TextUtils.isEmpty(btcBalance)) {
                sBthBalance = btcBalance
                showBtcResult(sBthBalance, false)
            }
        } else if (requestCode == 1010) {
            // For a sign-in result exactly one of result_cos and result_eth must be non-empty; cos
            // adds to money and eth goes to the ETH row; both empty or both set do nothing.
            if (resultCode == 1011 && data != null && (data.extras.containsKey("result_cos") || data.extras.containsKey("result_eth"))) {
                var moneyCos = data.extras.getString("result_cos")
                var moneyEth = data.extras.getString("result_eth")
                val pos = data.extras.getInt("result_count")

                if (!TextUtils.isEmpty(moneyCos) && TextUtils.isEmpty(moneyEth)) {
                    adapter.playCoinSound()
                    adapter.markSignedIn(pos)
                    addMoney(moneyCos)
                } else if (TextUtils.isEmpty(moneyCos) && !TextUtils.isEmpty(moneyEth)){
                    adapter.playCoinSound()
                    adapter.markSignedIn(pos)
                    showEthResult(moneyEth, true)
                }

            }
        } else if (requestCode == 111) {
            // Finds the first type-5 row and, if its holder is a box row, asks its DayTaskBoxView
            // to pick the box at boxPos; isDouble is kept for onReward.
            if (data != null && data.extras.containsKey("sourcebox") && data.extras.containsKey("boxPos")) {
                val list = view!!.findViewById<RecyclerView>(R.id.taskRecyclerView)
                var temp = view!!.findViewById<RecyclerView>(R.id.taskRecyclerView)
                // row of the first box item in the list
                var boxPos = 0
                if (adapter.signItems != null && adapter.signItems!!.size > 0) {
                    val end = adapter.signItems!!.size - 1
                    for (j in 0..end) {
                        if (adapter.signItems!![j].type == 5) {
                            boxPos = j
                            break
                        }
                    }
                }
                val view = temp.getChildAt(boxPos)

                val viewHolder = list.getChildViewHolder(view)
                isDouble = data.extras.getBoolean("isDouble")

                if (viewHolder is SignInAdapter.DayTaskBthViewHolder) {
                    val v = viewHolder.itemView
                    val dayTaskBoxView = v.findViewById<DayTaskBoxView>(R.id.box_view)
                    dayTaskBoxView.requestPick(data.extras.getInt("boxPos"))
                }
            }
        } else if (requestCode == 113) {
            // A task result passes the task position and the doubling flag to the adapter.
            if (data != null && data.extras.containsKey("sourcetask") && data.extras.containsKey("taskPos")) {
                adapter.receiveTaskReward(data.extras.getInt("taskPos"), data.extras.getBoolean("isDouble"))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pool is nulled after release so that it is never released twice.
        if (adapter.soundPool != null) {
            adapter.soundPool?.release()
            adapter.soundPool = null
        }
        if (view?.findViewById<LottieAnimationView>(R.id.animation_view) != null) {
            view!!.findViewById<LottieAnimationView>(R.id.animation_view)!!.visibility = View.GONE
            if (view!!.findViewById<LottieAnimationView>(R.id.animation_view)!!.isAnimating()) {
                view!!.findViewById<LottieAnimationView>(R.id.animation_view)!!.cancelAnimation()
            }
        }
        if (view?.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC) != null) {
            view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)!!.visibility = View.GONE
            if (view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)!!.isAnimating()) {
                view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)!!.cancelAnimation()
            }
        }
        if (view?.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC) != null) {
            view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)!!.visibility = View.GONE
            if (view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)!!.isAnimating()) {
                view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)!!.cancelAnimation()
            }
        }
    }

    /**
     * money_unit "3" is handled as ETH and "4" as BTC. With one item, a single-box animation plays
     * (dialog type 0 or 4); with two items in either order, moneyPair is filled and the combined
     * animation plays with dialog type 5. When isDouble is set, each amount is added to itself,
     * e.g. "0.3" becomes "0.6".
     */
    override fun onReward(mPickBthItemBean: PickBthItemBean?) {
        var list: ArrayList<PickMoneyBean>? = null
        if (mPickBthItemBean != null) {
            list = mPickBthItemBean.mPickMoneyList
        }
        if (list != null && list!!.size == 1 && list!!.get(0) != null) {
            if (list!!.get(0).money_unit.equals("3")) {
                ethMoney = if (isDouble) BigDecimal(list!!.get(0).money!!).add(BigDecimal(list!!.get(0).money)).toString() else list!!.get(0).money

                val animationEth = view!!.findViewById<LottieAnimationView>(R.id.animation_view)
                val fileEth = "pick_up_ethbox_anim_json.json"
                val resDirPathEth = "ethboximg/"
                playLottieAnimation(animationEth!!, fileEth, resDirPathEth, ethMoney, 0)
            } else if (list!!.get(0).money_unit.equals("4")) {
                btcMoney = if (isDouble) BigDecimal(list!!.get(0).money!!).add(BigDecimal(list!!.get(0).money)).toString() else list!!.get(0).money

                val animationBTC = view!!.findViewById<LottieAnimationView>(R.id.animation_viewBTC)
                val fileBTC = "pick_up_btcbox_anim_json.json"
                val resDirPathBTC = "btcboximg/"
                playLottieAnimation(animationBTC!!, fileBTC, resDirPathBTC, btcMoney, 4)
            }
        } else if (list != null && list!!.size == 2 && list!!.get(0) != null && list!!.get(1) != null) {
            if (list!!.get(0).money_unit.equals("3") && list!!.get(1).money_unit.equals("4")) {
                // 0 eth 1 btc
                btcMoney = if (isDouble) BigDecimal(list!!.get(1).money!!).add(BigDecimal(list!!.get(1).money)).toString() else list!!.get(1).money
                ethMoney = if (isDouble) BigDecimal(list!!.get(0).money!!).add(BigDecimal(list!!.get(0).money)).toString() else list!!.get(0).money
                moneyPair[0] = ethMoney!!
                moneyPair[1] = btcMoney!!
                val animationethbtc = view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)
                val fileethbtc = "pick_up_btcethbox_anim_json.json"
                val resDirPathethbtc = "btcethboximg/"
                playLottieAnimation(animationethbtc!!, fileethbtc, resDirPathethbtc, "", 5)
            } else if (list!!.get(1).money_unit.equals("3") && list!!.get(0).money_unit.equals("4")) {
                // 0 btc 1 eth
                btcMoney = list!!.get(0).money
                ethMoney = list!!.get(1).money
                moneyPair[0] = ethMoney!!
                moneyPair[1] = btcMoney!!
                val animationethbtc = view!!.findViewById<LottieAnimationView>(R.id.animation_viewETHBTC)
                val fileethbtc = "pick_up_btcethbox_anim_json.json"
                val resDirPathethbtc = "btcethboximg/"
                playLottieAnimation(animationethbtc!!, fileethbtc, resDirPathethbtc, "", 5)
            }
        }
    }

    /**
     * isShortPull is true while the list is above PULL_HEIGHT; the adapter adds the ETH amount.
     */
    fun showEthResult(money: String, isReport: Boolean) {
        var isShortPull = true
        if (scrollOffset.toFloat() >= DayTaskActivity.PULL_HEIGHT ) {
            isShortPull = false
        }
        this.adapter.addFinaAmounts(money, isReport, isShortPull)
    }

    /**
     * Same threshold as showEthResult, but the adapter updates the BTC amount.
     */
    fun showBtcResult(money: String, isReport: Boolean) {
        var isShortPull = true
        if (scrollOffset.toFloat() >= DayTaskActivity.PULL_HEIGHT ) {
            isShortPull = false
        }
        this.adapter.updateFinaAmounts(money, isReport, isShortPull)
    }

    /**
     * Only jump types 5 and 6 show an ad; other tasks are ignored here.
     */
    fun handleTask(bean: DayTaskBean, position: Int) {
        if (bean.jump == 5 || bean.jump == 6) {
            showRewardAd(bean, position)
        }
    }

    /**
     * The listener is built only when interstitialAd is null, so it keeps the bean and position of
     * that call. Closing or failing nulls the ad, and the next call starts fresh. types is 2 for
     * jump 5 and 1 otherwise.
     */
    private fun showRewardAd(bean: DayTaskBean, position: Int) {
        if (interstitialAd == null) {
            interstitialAd = AdMobFactory.create(AdMobFactory.getDefaultType())
            interstitialAd?.init(context, adUnitId)
            interstitialAd?.setAdListener(object : ExtendsAdListener() {
                private val types = if (bean.jump == 5) 2 else 1

                override fun onAdOpened() {
                    super.onAdOpened()
                    hideLoading()
                    BaseTracerImpl("shorts_task_ad").put("action", 1).put("types", types).report()
                }

                override fun onAdFailedToLoad(i: Int) {
                    super.onAdFailedToLoad(i)
                    hideLoading()
                    ToastUtils.showToast(activity?.resources?.getString(R.string.ad_request_failed))
                    interstitialAd = null
                    BaseTracerImpl("shorts_task_ad").put("action", 2).put("types", types).report()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    if (bean.finish_status == 0) {
                        // An unfinished task is first reported to the server, and the row count
                        // rises only when the reply is 1, posted to the main thread. A finished
                        // task increments directly.
                        val msg = ReportAdFinMsg(bean.type_id) { what, obj ->
                            if (what == 1) {
                                Handler(Looper.getMainLooper()).post { adapter.incrementDayCount(bean, position) }
                            }
                        }
                        HttpManager.getInstance().add(msg)
                        interstitialAd = null
                        BaseTracerImpl("shorts_task_ad").put("action", 3).put("types", types).report()
                    } else {
                        adapter.incrementDayCount(bean, position)
                        interstitialAd = null
                    }

                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // Calls back into this method, which now finds the ad loaded and shows it.
                    showRewardAd(bean, position)
                }

                override fun onAdLeftApplication() {
                    super.onAdLeftApplication()
                    BaseTracerImpl("shorts_task_ad").put("action", 4).put("types", types).report()
                }
            })
        }

        // A load already in progress is left alone; the loading UI appears only when a new load
        // starts.
        if (interstitialAd?.isLoaded()!!) {
            interstitialAd?.show()
        } else if (!interstitialAd?.isLoading()!!) {
            interstitialAd?.load()
            showLoading()
        }
    }

    override fun onFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            // Row 2 is redrawn each time the window regains focus.
            adapter?.notifyItemChanged(2)
        }
    }

    override fun onResume() {
        super.onResume()
        rewardAd?.resume()
    }

    override fun onPause() {
        super.onPause()
        rewardAd?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rewardAd?.destroy()
    }

    private fun openActivityUrl() {
        ActivityAct.openPage(context,
                "http://www.app.example/activity/2017/staticTemplate/index.html?activity_id=268&country_code=US", true)
    }

    // once scrolled past the pull height the titles show the balance instead of the page title
    private fun refreshTitles() {
        DayTaskActivity.PULL_HEIGHT
        if (scrollOffset.toFloat() >= DayTaskActivity.PULL_HEIGHT && money != "" && money != " " && money != "null") {
            view!!.findViewById<TextSwitcher>(R.id.title_black)?.setCurrentText(StringUtil.formatTrimmedDecimal(money))
            view!!.findViewById<TextSwitcher>(R.id.title_white).setCurrentText(StringUtil.formatTrimmedDecimal(money))
        } else {
            view!!.findViewById<TextSwitcher>(R.id.title_black)?.setCurrentText(resources.getString(R.string.day_task_title))
            view!!.findViewById<TextSwitcher>(R.id.title_white).setCurrentText(resources.getString(R.string.day_task_title))
        }
    }
}
