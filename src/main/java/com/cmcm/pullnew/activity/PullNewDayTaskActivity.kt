/*
 * Cycles a list of tips across the screen in two timed stages per tip. scrollTips shows the next
 * tip and slides it in with a decelerating animation. When that animation ends, it posts a delayed
 * message to scrollHandler, which runs startLinearScroll to push the tip off the right edge. The
 * end of that animation calls scrollTips again. The destroyed flag, tipAnimator and scrollHandler
 * are shared by both stages and let onDestroy stop the loop.
 */
package com.cmcm.pullnew.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils

class PullNewDayTaskActivity : AppCompatActivity(){

    companion object {
        private const val SCROLL_MSG = 200
        internal fun getScrollMsg(): Int{return SCROLL_MSG}

        internal fun onScrollFinished(act: PullNewDayTaskActivity) {
            act.scrollTips()
        }

        internal fun startLinearScroll(act: PullNewDayTaskActivity) {
            // The animation runs from where the slide-in stopped to the screen width, so the tip's
            // left edge ends at the screen's right edge: for a 300 px tip on a 1080 px screen, 780
            // → 1080.
            val animator = ValueAnimator.ofInt(DimenUtils.getScreenWidth() - act.textWidth,  DimenUtils.getScreenWidth())
            animator.duration = 1500
            animator.interpolator = LinearInterpolator()
            animator.addUpdateListener(TipsUpdateListener(act))
            animator.addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    if (act.destroyed) return
                    onScrollFinished(act)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
            // The animator is stored so onDestroy can cancel whichever stage is running.
            act.tipAnimator = animator
            animator.start()
        }
    }
    private var tipAnimator: ValueAnimator? = null
    private var destroyed = false
    private var textWidth = 0
    /**
     * Index of the next tip to show; it advances after each display and wraps to 0 once it reaches
     * the list size.
     */
    private var tipIndex = 0
    private val tips: List<String> = arrayListOf("水电费水电费第三方", "二恶烷热无热无热无若翁人", "岩土体体统噼噼啪啪铺铺", "乐扣乐扣乐扣乐扣来看看力缆狂澜", "温热无热无热无热无热无若热无若无")
    /**
     * The handler is created with the activity on the main thread, so startLinearScroll runs
     * there; a null message is ignored.
     */
    val scrollHandler: Handler = object : Handler(){
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when(msg?.what ?: return){
                getScrollMsg() -> startLinearScroll(this@PullNewDayTaskActivity)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pull_new_day_task)
        val text = findViewById<TextView>(R.id.tips_text)
        text.isSelected = true
        scrollTips()
    }
    private fun scrollTips(){
        if (tipIndex >= tips.size){
            tipIndex = 0
        }
        findViewById<TextView>(R.id.tips_text).text = tips[tipIndex]
        val pain = Paint()
        pain.textSize = DimenUtils.dpToPx(12f).toFloat()
        // The width comes from a fresh 12dp Paint rather than the view's own, so the slide
        // distances assume the tip is drawn at that size.
        textWidth = pain.measureText(tips[tipIndex]).toInt()
        tipIndex++
        val animator = ValueAnimator.ofInt(0, DimenUtils.getScreenWidth() - textWidth)
        animator.duration = 1500
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator?) {
                val value = animation?.animatedValue
                (findViewById<TextView>(R.id.tips_text).layoutParams as ViewGroup.MarginLayoutParams).leftMargin = value as Int
                findViewById<TextView>(R.id.tips_text).requestLayout()

            }
        })
        animator.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                if (destroyed) return
                val msg = Message.obtain()
                msg.what = getScrollMsg()
                // The tip rests for one second before the slide-out starts.
                scrollHandler.sendMessageDelayed(msg, 1000)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        tipAnimator = animator
        animator.start()
    }

    override fun onDestroy() {
        // The flag is set before cancel() because cancelling an animator also fires
        // onAnimationEnd, which would otherwise start the next stage.
        destroyed = true
        scrollHandler.removeCallbacksAndMessages(null)
        tipAnimator?.cancel()
        super.onDestroy()
    }
}
