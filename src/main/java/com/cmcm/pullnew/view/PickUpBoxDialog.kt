/*
 * Shows a dialog announcing a reward amount, chooses its message template by mode, and passes the
 * reward on when the dialog is dismissed. Each constructor sets the layout before it stores the
 * fields and calls fillContent, because fillContent needs both the views and the stored amounts.
 * Modes 0, 4 and 5 report to a DayTaskFragment and can end with its adapter's coin sound. Modes 1
 * and 3 pass prizeId to a TurnplateActivity context. Both clickable views only dismiss, so all
 * reward handling lives in dismiss.
 */
package com.cmcm.pullnew.view

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.cmcm.game.util.VideoDownloader
import com.cmcm.pullnew.activity.DayTaskActivity
import com.cmcm.pullnew.activity.TurnplateActivity
import com.cmcm.pullnew.fragment.DayTaskFragment
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.Commons
import java.io.IOException

class PickUpBoxDialog : Dialog, View.OnClickListener {

    /**
     * Set by every constructor before fillContent runs, so the !! dereferences in fillContent and
     * showResult see a value; dismiss also checks whether it is a TurnplateActivity.
     */
    private var context : Context ?= null
    private var dayTaskFragment: DayTaskFragment? = null
    /**
     * Chooses both the text template in fillContent and the callback in dismiss; the handled
     * values are 0, 1, 3, 4 and 5, and any other value leaves the text unset and makes dismiss do
     * nothing.
     */
    private var mode = 0
    private var amount: String ?= null
    private var prizeId: String ?= null
    private var ethAmount: String ?= null
    private var bthAmount: String ?= null

    /**
     * For modes 1 and 3: amount fills the template and prizeId is handed back on dismiss; the
     * fragment and the ETH/BTH amounts stay null.
     */
    constructor(context: Context , amount: String, prizeId: String, mode: Int) : super(context,R.style.pull_comment_dialog) {
        this.context = context
        setContentView(R.layout.pick_up_box_dialog_layout)
        this.amount = amount
        this.prizeId = prizeId
        this.mode = mode
        setCanceledOnTouchOutside(false)
        fillContent()
    }

    // mode 0 takes the amount as ETH, any other mode as BTH
    constructor(context: Context, dayTaskFragment: DayTaskFragment,
                amount: String, mode: Int) : super(context,R.style.pull_comment_dialog) {
        this.context = context
        setContentView(R.layout.pick_up_box_dialog_layout)
        this.dayTaskFragment = dayTaskFragment
        this.mode = mode
        if (mode == 0) {
            this.ethAmount = amount
        } else {
            this.bthAmount = amount
        }
        setCanceledOnTouchOutside(false)
        fillContent()
    }

    /**
     * amounts needs at least two entries, index 0 as ETH and index 1 as BTH; mode 5 formats both
     * of them into one message.
     */
    constructor(context: Context, dayTaskFragment: DayTaskFragment,
                amounts: Array<String>, mode: Int) : super(context,R.style.pull_comment_dialog) {
        this.context = context
        setContentView(R.layout.pick_up_box_dialog_layout)
        this.dayTaskFragment = dayTaskFragment
        this.ethAmount = amounts[0]
        this.bthAmount = amounts[1]
        this.mode = mode
        setCanceledOnTouchOutside(false)
        fillContent()
    }

    private fun fillContent() {
        val text = findViewById(R.id.dialog_content) as TextView
        val first_btn = findViewById(R.id.first_btn) as TextView
        val dialog_close = findViewById(R.id.dialog_close) as FrameLayout
        val anim_res = findViewById(R.id.anim_result) as LottieAnimationView
        val top_img = findViewById(R.id.top_img) as ImageView
        first_btn.setOnClickListener(this)
        dialog_close.setOnClickListener(this)
        // Modes 1 and 3 format amount, mode 0 ethAmount, mode 4 bthAmount and mode 5 both; for
        // example, an ethAmount of "0.5" is substituted into the ETH template's placeholder.
        if (mode == 0) {
            text.text = String.format(context!!.getString(R.string.pick_up_box_dialog_eth_content), ethAmount)
            showResult(anim_res,top_img)
        } else if (mode == 1) {
            text.text = String.format(context!!.getString(R.string.pick_up_box_dialog_content), amount)
            showResult(anim_res,top_img)
        } else if (mode == 4) {
            text.text = String.format(context!!.getString(R.string.pick_up_box_dialog_bth_content), bthAmount)
            showResult(anim_res,top_img)
        } else if (mode == 5) {
            text.text = String.format(context!!.getString(R.string.pick_up_box_dialog_ethbtc_content), ethAmount, bthAmount)
            showResult(anim_res,top_img)
        } else if (mode == 3) {
            text.text = String.format(context!!.getString(R.string.pick_up_box_dialog_content_eth), amount)
            showResult(anim_res,top_img)
        }
    }

    fun showBox() {
        show()
    }

    /**
     * Every click dismisses; any other path that calls dismiss also triggers the reward callbacks,
     * not only these clicks.
     */
    override fun onClick(v: View) {
        dismiss()
    }

    /**
     * The dialog closes first, then the mode picks the callback; modes 1, 3 and unknown modes
     * return before the coin sound, while modes 0, 4 and 5 fall through to it.
     */
    override fun dismiss() {
        super.dismiss()
        if (mode == 0) {
            // An empty or null ethAmount skips both the result and the coin sound.
            if (TextUtils.isEmpty(ethAmount)) return
            dayTaskFragment ?.showEthResult(ethAmount!!, true)
        } else if (mode == 1) {
            if (TextUtils.isEmpty(prizeId))return
            if (context is TurnplateActivity) {
                (context as TurnplateActivity).addPickBalance(prizeId!!)
            }
            return
        } else if (mode == 3) {
            if (TextUtils.isEmpty(prizeId))return
            if (context is TurnplateActivity) {
                (context as TurnplateActivity).addPickBalance(prizeId!!)
            }
            return
        } else if (mode == 4) {
            dayTaskFragment ?.showBtcResult(bthAmount!!, true)
        } else if (mode == 5) {
            val fragment = dayTaskFragment ?: return
            // Joins the two amounts with a comma; for example, "0.5" and "0.01" become "0.5,0.01".
            val amount = ethAmount + "," + bthAmount
            // True while the fragment's scroll offset is still below DayTaskActivity.PULL_HEIGHT.
            val pullOffLimits = fragment.scrollOffset < DayTaskActivity.PULL_HEIGHT
            fragment.adapter.addSplitAmounts(amount, pullOffLimits)
        } else {
            return
        }
        // Reached only by modes 0, 4 and 5.
        dayTaskFragment?.adapter?.playCoinSound()
    }

    /**
     * The shine image stays visible even when playResultAnimation returns early.
     */
    private fun showResult(anim_res: LottieAnimationView,top_img:ImageView) {
        top_img.visibility = View.VISIBLE
        top_img.setImageDrawable(context!!.resources.getDrawable(R.drawable.shine))
        playResultAnimation(anim_res,top_img)
    }

    private fun playResultAnimation(anim_res_view: LottieAnimationView ,top_img:ImageView) {
        // Returning here also skips the update listener below, so under low memory the shine is
        // shown but never rotates.
        if (Commons.isLowMemory()) {
            return
        }
        VideoDownloader.getInstance()
        // If the JSON stream can't be opened, the method returns before the listener is added,
        // with the same effect as low memory.
        val jsonStream = VideoDownloader.openVideoStream("pick_up_result_anim_json.json") ?: return
        // The composition is delivered through this callback, and the stream is closed inside it
        // only after playback has started.
        LottieComposition.Factory.fromInputStream(jsonStream) { composition ->
            anim_res_view.setComposition(composition)
            anim_res_view.setImageAssetsFolder("resultimg/")
            if (anim_res_view.isAnimating()) {
                anim_res_view.clearAnimation()
            }

            anim_res_view.clearAnimation()
            anim_res_view.visibility = View.VISIBLE
            // Resets to the first frame so the animation always plays from the start.
            anim_res_view.setProgress(0f)
            anim_res_view.playAnimation()
            try {
                jsonStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Added right away and called on each animation frame; once animatedFraction reaches 1,
        // the shine image starts spinning.
        anim_res_view.addAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            if (animation.animatedFraction >= 1) {
                // Pivot values of 0.5 relative to the image itself rotate it about its centre; one
                // turn takes 3000 ms, repeated 10000 times, about 8.3 hours in all.
                val rotateAnimation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                rotateAnimation.duration = 3000
                rotateAnimation.repeatCount = 10000
                rotateAnimation.interpolator = LinearInterpolator()
                top_img.startAnimation(rotateAnimation)
            }
        })
    }
}
