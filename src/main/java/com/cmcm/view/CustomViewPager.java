/*
 * ViewPager whose swiping can be turned on or off at runtime; paging starts enabled in both
 * constructors.
 */
package com.cmcm.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager custom with methods to turn off paging
 */
public class CustomViewPager extends ViewPager{

    private boolean pagingEnabled;

    public CustomViewPager(Context context){
        super(context);
        this.pagingEnabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Short-circuit: while disabled the superclass never sees the event, so no page drag
        // starts and children keep their touches.
        return this.pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled){
        this.pagingEnabled = enabled;
    }

}
