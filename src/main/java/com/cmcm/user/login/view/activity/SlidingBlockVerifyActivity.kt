/*
 * Runs a sliding-block check. onCreate and the reload button call presenter.checkSliding(). When
 * onSlipCheckResult arrives, it sizes the background and block views to the screen and loads both
 * images. The user drags the block sideways, and on release the block's left offset, as a percent
 * of the background width, is sent with the challenge id and extraValue. Presenter callbacks then
 * either post the id and percent on EventBus and finish, reset the slider, or toast and finish.
 * The bgLoaded and blockLoaded flags are shared by the image listeners, reload and setLoading, and
 * decide when the loading indicator hides.
 */
package com.cmcm.user.login.view.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.login.model.LoginManager
import com.cmcm.user.login.model.bean.SlidingBlockVerifyBean
import com.cmcm.user.login.model.bean.SlipCheckPicBean
import com.cmcm.user.login.presenter.SlidingBlockVerifyPresenter
import com.cmcm.util.ToastUtils
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.LoadedFrom
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import de.greenrobot.event.EventBus

/**
 * 功能:滑块验证
 */
class SlidingBlockVerifyActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener, SlidingBlockVerifyPresenter.Companion.Callback {
    companion object {
        val requestCode: Int = 1001
        /**
         * extraKey names the intent string extra that parseIntent reads into extraValue.
         */
        val extraKey = "params_mobile"
    }

    /**
     * If the extra is absent, getStringExtra replaces the "0" default with null, and that null is
     * passed as the first argument of the release-time check.
     */
    private var extraValue: String? = "0"
    private var touchStartX: Int = 0 //点击时X位置
    private var slidePercent:Int = 0 //滑动百分比
    /**
     * This 277:492 ratio sizes the background only in onCreate, before the challenge's own
     * dimensions arrive.
     */
    private val bgSourceWidth: Int = 277
    private val bgSourceHeight: Int = 492
    /**
     * Holds the id of the latest challenge; it keeps its previous value if reading the new id
     * fails.
     */
    private var checkId: String = "0"
    /**
     * Reading this getter has a side effect: when both flags are true it hides the loading
     * indicator, so callers evaluate it just for that.
     */
    private val isImagesLoaded: Boolean
        get() = if (bgLoaded && blockLoaded) {
            hideLoading()
            true
        } else {
            bgLoaded && blockLoaded
        }
    private var bgLoaded: Boolean = false
    private var blockLoaded: Boolean = false
    /**
     * Set only by onVerified; cancelVerify checks it to decide whether to set
     * LoginManager.remapLoginType.
     */
    private var verified: Boolean = false //是否验证通过
    private var presenter: SlidingBlockVerifyPresenter? = null

    override fun parseIntent(): Boolean {
        if (intent != null) {
            extraValue = intent?.getStringExtra(extraKey)
        }
        return super.parseIntent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_slidingblock_verify)
        parseIntent()

        // The width leaves 16dp on each side, and the height keeps the source ratio. For example,
        // if 1080px is the screen width and 16dp is 48px, the width is 984 and the height is
        // 492*984/277 = 1747.
        val width = DimenUtils.getScreenWidth() - 2 * DimenUtils.dpToPx(16f);
        val height = (bgSourceHeight * width * 1.0f / bgSourceWidth).toInt()
        //initImageView
        findViewById<ImageView>(R.id.iv_sliding_bg).layoutParams.width = width
        findViewById<ImageView>(R.id.iv_sliding_bg).layoutParams.height = height
        findViewById<ImageView>(R.id.iv_sliding_bg).requestLayout()
        //initButton
        findViewById<Button>(R.id.btn_close).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_sliding_block).setOnTouchListener(this)
        findViewById<LinearLayout>(R.id.ll_reload).setOnClickListener(this)
        presenter = SlidingBlockVerifyPresenter(this, this)
        presenter?.checkSliding()

        // Action codes reported here: 1 on create, 2 on release, 3 on verification, 4 on error, 5
        // on reload, 6 on close.
        BaseTracerImpl("shorts_huakua").set("action", 1).report()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_close -> {
                BaseTracerImpl("shorts_huakua").set("action", 6).report()
                cancelVerify()
            }
            R.id.ll_reload -> {
                // Both flags are cleared so the new pair of images must each complete before the
                // loading indicator hides again.
                bgLoaded = false
                blockLoaded = false
                resetSlider()
                presenter?.checkSliding()

                BaseTracerImpl("shorts_huakua").set("action", 5).report()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Returning true for every event keeps the MOVE and UP events coming to this listener.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                slidePercent = 0
                // event.x is in the block's own coordinates and the block moves with the finger,
                // so moveX below is the step since the last event, not a running total.
                touchStartX = event.x.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val moveX = (event.x - touchStartX).toInt()
                val iv = findViewById<ImageView>(R.id.iv_sliding_block)
                var result = moveX
                // The block is clamped between 0 and rightMost, the background width minus the
                // block width. For example, with a 984px background and a 150px block, rightMost
                // is 834; at left 800 with a moveX of 50, the block is pinned at 834 and not
                // moved.
                if (iv.left < 0) {
                    iv.left = 0
                    result = 0
                } else if (iv.left + moveX > 0) {
                    val widthBg = findViewById<ImageView>(R.id.iv_sliding_bg).measuredWidth
                    val rightMost = widthBg - iv.measuredWidth
                    if (iv.left > rightMost || iv.left + moveX >= rightMost) {
                        result = 0
                        iv.left = rightMost
                    }
                } else {
                    result = 0
                    iv.left = 0
                }
                if(result != 0){
                    iv.offsetLeftAndRight(result)
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                val iv = findViewById<ImageView>(R.id.iv_sliding_block)
                val widthBg = findViewById<ImageView>(R.id.iv_sliding_bg).measuredWidth
                if (widthBg > 0) {
                    // The percent is truncated: a left of 400 on a 984px background gives 40.
                    // Nothing is sent until the background has been measured.
                    slidePercent = if (iv.left > 0) (iv.left * 100.0 / widthBg).toInt() else 0
                    presenter?.checkSliding(extraValue, checkId, slidePercent.toString())
                }
                BaseTracerImpl("shorts_huakua").set("action", 2).report()
            }
        }
        return true
    }


    override fun onSlipCheckResult(result: Any?) {
        // A result that is not a SlipCheckPicBean, or has no data, shows a toast and closes the
        // screen.
        val bean = result as? SlipCheckPicBean
        if (bean == null || bean.data == null) {
            showNetError()
            return
        }
        val layout = findViewById<RelativeLayout>(R.id.rl_rootView)
        layout.visibility = View.VISIBLE
        var width = 0
        var height = 0
        var blockWidth = 0
        var blockHeight = 0
        var percentY = 0.0
        // Each !! or toInt throws on a missing or non-numeric value, so the first failure leaves
        // that field and all later ones at 0. percentY is y_pos/height, e.g. 120/492 = 0.244.
        try {
            checkId = bean.data?.id!!
            width = bean.data?.width!!.toInt()
            height = bean.data?.height!!.toInt()
            blockWidth = bean.data?.width_small!!.toInt()
            blockHeight = bean.data?.height_small!!.toInt()
            val yPos = bean.data?.y_pos!!.toInt()
            if (yPos > 0) {
                percentY = yPos * 1.0 / height
            }
        } catch (e: Exception) {
            // values that could not be read stay 0
        }
        //初始化大图滑块比例
        val widthBg = DimenUtils.getScreenWidth() - 2 * DimenUtils.dpToPx(16f)
        var heightBg = 0
        // heightBg stays 0 if any dimension is 0. Otherwise it keeps the image ratio: 984*492/277
        // = 1747.
        if (widthBg != 0 && height != 0 && width != 0) {
            heightBg = (widthBg * height * 1.0F / width).toInt()
        }
        findViewById<ImageView>(R.id.iv_sliding_bg).layoutParams.width = widthBg
        findViewById<ImageView>(R.id.iv_sliding_bg).layoutParams.height = heightBg
        //初始化小图滑块比例
        var lp = findViewById<ImageView>(R.id.iv_sliding_block).layoutParams as FrameLayout.LayoutParams
        if (width != 0 && blockWidth != 0 && widthBg != 0) {
            // Both block sides are scaled by widthBg/width using integer division, e.g. 50*984/277
            // = 177. The top margin puts the block at the same relative height as y_pos.
            lp.width = blockWidth * widthBg / width
            lp.height = widthBg * blockHeight / width
            //初始化小图滑块Y轴位置
            lp.topMargin = (percentY * heightBg).toInt()
            findViewById<ImageView>(R.id.iv_sliding_block).requestLayout()
        }
        //加载图片
        if (!bean.data?.pic.isNullOrEmpty()) {
            ImageLoader.getInstance().displayImage(bean.data?.pic, findViewById<ImageView>(R.id.iv_sliding_bg), object : ImageLoadingListener {
                override fun onLoadingCancelled(p0: String?, p1: View?) {
                    bgLoaded = false
                }

                override fun onLoadingFailed(p0: String?, p1: View?, p2: FailReason?) {
                    bgLoaded = false
                }

                override fun onLoadingStarted(p0: String?, p1: View?) {
                }

                override fun onLoadingComplete(p0: String?, p1: View?, p2: Bitmap?) {
                    bgLoaded = true
                    isImagesLoaded
                }
            })
        }
        if (!bean.data?.pic_small.isNullOrEmpty()) {
            ImageLoader.getInstance().displayImage(bean.data?.pic_small, findViewById<ImageView>(R.id.iv_sliding_block), object : ImageLoadingListener {
                override fun onLoadingCancelled(p0: String?, p1: View?) {
                    blockLoaded = false
                }

                override fun onLoadingFailed(p0: String?, p1: View?, p2: FailReason?) {
                    blockLoaded = false
                }

                override fun onLoadingStarted(p0: String?, p1: View?) {
                }

                override fun onLoadingComplete(p0: String?, p1: View?, p2: Bitmap?) {
                    blockLoaded = true
                    isImagesLoaded
                }
            })
        }
    }

    /**
     * Shows the net_err string, then closes the screen.
     */
    private fun showNetError() {
        ToastUtils.showToast(resources.getString(R.string.net_err))
        finish()
    }

    override fun onLoginRequired() {
        hideLoading()
        showNetError()
    }

    override fun onVerified() {
        verified = true

        BaseTracerImpl("shorts_huakua").set("action", 3).report()
        // Carries the challenge id and the last sent percent as a string.
        EventBus.getDefault().post(SlidingBlockVerifyBean(checkId, slidePercent.toString()))
        finish()
    }

    override fun onError(msgError: String) {
        // Only a non-empty message is shown, but the slider is always reset so the user can try
        // again.
        if (!TextUtils.isEmpty(msgError)) {
            ToastUtils.showToast(msgError)
        }
        resetSlider()
        BaseTracerImpl("shorts_huakua").set("action", 4).report()
    }

    private fun resetSlider() {
        // Moves the block back to the left edge and requests a layout pass.
        findViewById<ImageView>(R.id.iv_sliding_block).left = 0
        findViewById<ImageView>(R.id.iv_sliding_block).requestLayout()
    }

    override fun setLoading(pLoading: Boolean, p1: Boolean) {
        if (pLoading) {
            showLoading()
        } else {
            // When loading stops with p1 true, hiding waits until both images are loaded.
            // Otherwise it hides at once.
            if (p1) {
                isImagesLoaded
            } else {
                hideLoading()
            }
        }
    }

    override fun onBackPressed() {
        // super.onBackPressed runs first, then cancelVerify tears down the presenter and posts the
        // cancel event.
        super.onBackPressed()
        cancelVerify()
    }

    private fun cancelVerify(){
        // Destroys the presenter. Unless verified, it sets remapLoginType. It then posts a bean
        // with empty id and percent, which separates a cancel from onVerified's post, and
        // finishes.
        presenter?.destroy()
        if (!verified) {
            LoginManager.remapLoginType = true
        }
        hideLoading()
        EventBus.getDefault().post(SlidingBlockVerifyBean("", ""))
        finish()
    }
}
