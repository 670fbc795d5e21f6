/*
 * Moves a title view along a straight line and fades one of its inner views as an AppBarLayout
 * scrolls. The caller first supplies start and end coordinates through setAnimPosition or the
 * single setters. layoutDependsOn ties the child to the bar, so each bar move runs
 * onDependentViewChanged. That method derives a Y from the bar's position, places or hides the
 * child, and notifies an optional OnScrollChangeListener. calcAlpha turns the same Y into the
 * inner view's alpha.
 */
package com.cmcm.user.account.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.shorts.R;

public class TitleAnimBehavior extends BaseBehavior{

    /**
     * 控件在起始和滑动结束的位置(x,y)起始位置
     * (x,y)结束位置
     */
    private float mStartPositionX;
    private float mStartPositionY;
    private float mEndPositionX;
    private float mEndPositionY;

    /**
     * 滑动后动画View的宽度
     */
    private float mEndWidth;

    /**
     * 滑动前动画View的宽度
     */
    private float mStartWidth;


    private float mDependencyHeight;

    //滚动变化监听
    private OnScrollChangeListener mListener;

    /**
     * 构造函数
     */
    public TitleAnimBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDependencyHeight = 0;
    }

    /**
     * 设置动画的位置
     */
    public void setAnimPosition(float startPositionX, float startPositionY, float endPositionX, float endPositionY,
                                float endWidth, float startWidth) {

        this.mStartPositionX = startPositionX;
        this.mStartPositionY = startPositionY;
        this.mEndPositionX = endPositionX;
        this.mEndPositionY = endPositionY;
        // Note the argument order: endWidth comes before startWidth. mEndWidth is the value that
        // onStopScroll receives.
        this.mEndWidth = endWidth;
        this.mStartWidth = startWidth;
    }

    public void setStartAnimPositionX(float mStartPositionX) {

        this.mStartPositionX = mStartPositionX;
    }

    public void setStartAnimPositionY(float mStartPositionY) {

        this.mStartPositionY = mStartPositionY;
    }

    public void setEndAnimPositionX(float mEndPositionX) {

        this.mEndPositionX = mEndPositionX;
    }

    public void setEndAnimPositionY(float mEndPositionY) {

        this.mEndPositionY = mEndPositionY;
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {

        mDependencyHeight = (float) dependency.getMeasuredHeight();

        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        View levelAnimView = null;

        if(child instanceof ViewGroup) {

            ViewGroup childParentVG = (ViewGroup) child;
            int childrenCount = childParentVG.getChildCount();
            for(int i = 0; i < childrenCount; i++) {

                // Only direct children are searched, and the first with id level_anim_rl wins; if
                // none matches, only the child itself is moved.
                if(childParentVG.getChildAt(i).getId() == R.id.level_anim_rl )
                {
                    levelAnimView = childParentVG.getChildAt(i);
                    break;
                }
            }
        }

        float currentBehaviorPosY = dependency.getY();
        // With start Y 200 and the bar at y -75, Y becomes 125; because of abs, a bar above or
        // below its rest gives the same Y.
        float mDeltaPosY = mStartPositionY - Math.abs(currentBehaviorPosY);

        if(null != levelAnimView) {
            levelAnimView.setAlpha(calcAlpha(mDeltaPosY));
        }

        // While Y is at least the end Y, the child is shown and moved. Both listener calls fire on
        // every bar move in their range, not only when crossing the end Y.
        if(mDeltaPosY >= mEndPositionY ) {

            if(null != mListener) {
                mListener.onStartScroll();
            }
            child.setVisibility(View.VISIBLE);

            //在起点位置要设置
            if(mDeltaPosY == mStartPositionY) {

                // This is an exact float match, so it only happens with the bar at y 0. The child
                // must carry MarginLayoutParams or the cast throws.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                child.setLayoutParams(params);
            }
            //处理图标和文字变化的动画
            if(null != levelAnimView) {
                levelAnimView.setVisibility(View.VISIBLE);
            }

            child.setY(mDeltaPosY);

            // rateY runs from 0 at the start Y to 1 at the end Y. With start (100, 200), end (20,
            // 50) and Y 125: rateY = 1 - 75/150 = 0.5, offsetX = -80 * 0.5 = -40, so x = 60. Start
            // and end Y must differ, since they form the divisor here and in calcAlpha.
            float rateY = 1.0f - (mDeltaPosY - mEndPositionY) / (mStartPositionY - mEndPositionY);
            float offsetX = (mEndPositionX - mStartPositionX) * rateY;

            child.setX(mStartPositionX + offsetX);

        } else {

            if(null != mListener) {
                mListener.onStopScroll(mEndWidth);
            }
            // INVISIBLE keeps the child's layout space; for example, Y 40 with end Y 50 lands
            // here.
            child.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    private float calcAlpha(float value) {

        // The same ratio as rateY, inverted and clamped to 0..1: with start Y 200 and end Y 50, a
        // value of 200 gives 1, 125 gives 0.5, and 50 or below gives 0.
        float result = 1.0f - (value - mStartPositionY)/ (mEndPositionY - mStartPositionY);

        if(result <= 0) return 0;

        return result >= 1 ? 1 : result;
    }

    /**
     * 处理触摸    事件
     */
    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {


        return super.onTouchEvent(parent, child, ev);
    }



    /**
     * 滚动开始
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild,
                                       View target, int nestedScrollAxes) {

        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * 处理触摸滑动操作
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }



    public void setOnScrollChangeListener(OnScrollChangeListener lis) {

        mListener = lis;
    }

    /**
     * 滚动监听器
     */
    public interface OnScrollChangeListener {

        public void onStartScroll();

        public void onStopScroll(float width);
    }

}
