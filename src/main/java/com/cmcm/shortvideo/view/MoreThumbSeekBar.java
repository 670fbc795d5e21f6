/*
 * Turns its children into draggable thumbs on a horizontal track. A touch-down that lands on a
 * child picks that child. Each move shifts it along x within the track and reports its left edge,
 * divided by scrollLength, to the listener. A per-child bit in childFlags decides whether that
 * length is the full width or the width minus the thumb. While setAble(false) is in effect,
 * touches are swallowed.
 */
package com.cmcm.shortvideo.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class MoreThumbSeekBar extends RelativeLayout {
	private View draggingView;
	private float lastTouchX = 0;
	private int activeIndex = -1;
	
	
	private OnSeekBarChangeListener seekListener;
	private int scrollLength;
	public Context context;
	
	/**
	 * Any child that a touch can hit needs an entry, because the touch-down handler unboxes the
	 * value for that child.
	 */
	public Map<View, Integer> childFlags = new HashMap<View, Integer>();
	private boolean touchEnabled = true;

	public MoreThumbSeekBar(Context context) {
		super(context);
		this.context = context;
	}
	
	public MoreThumbSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public MoreThumbSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MoreThumbSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}
	
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		seekListener = listener;
	}
	
	public View getThumb()
	{
		return getChildAt(0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// This is only a starting value; each touch-down recomputes it for the thumb it picks.
		scrollLength = getMeasuredWidth();
		new StringBuilder().append("mScrollLength ").append(scrollLength);
	}
	
	public final void setThumbBackground(int bgId)
	{
		View thumb = getChildAt(0);
		thumb.setBackgroundResource(bgId);
	}
	
	public void setAble(boolean able) {
		touchEnabled = able;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Returning true while disabled consumes the gesture, so views beneath do not react to it.
		if (!touchEnabled) {
			return true;
		}
		
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			{
				for(int i = 0; i < getChildCount(); i++)
				{
					View child = getChildAt(i);
					// The hit rectangle uses the child's x extent but a y range that starts at 0,
					// so it assumes the thumbs sit at the top of the track.
					Rect rect = new Rect((int)child.getX(), 0, (int)child.getX() + child.getWidth(), child.getHeight());
					if (rect.contains((int)event.getX(0), (int)event.getY(0)))
					{
						draggingView = child;
						activeIndex = i;
						lastTouchX = event.getX();
						// flag 8: progress is measured against the full width
						if((childFlags.get(draggingView) & 8) != 8)
						{
							scrollLength = getMeasuredWidth() - draggingView.getMeasuredWidth();
						}
						else
						{
							scrollLength = getMeasuredWidth();
						}
						if (seekListener != null) {
						seekListener.onStartTrackingTouch();
						}

						// Returning true claims the gesture so that later move and up events reach
						// this view. A touch-down that misses every child returns false instead.
						return true;
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if (draggingView != null)
				{
					// Uses the change since the previous event, so lastTouchX must be refreshed on
					// every move, or the thumb would run ahead of the finger.
					float offset = event.getX(0) - lastTouchX;
					lastTouchX =  event.getX(0);
					float x = draggingView.getX() + offset;
					
					// Clamps the left edge to the range from 0 to width minus thumb width, which
					// keeps the thumb inside the track.
					if(x < 0)
						x = 0;
					else if (x > getWidth() - draggingView.getMeasuredWidth())
						x = getWidth() - draggingView.getMeasuredWidth();
					
					draggingView.setX(x);
					float progress = x / scrollLength;
					
					if (seekListener != null) {
						seekListener.onProgressChanged(progress);
					}
					
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				// fall through
			case MotionEvent.ACTION_CANCEL:
				if (seekListener != null) {
					seekListener.onStopTrackingTouch();
				}
				// Clearing the dragged view makes later moves do nothing until a new touch-down
				// picks a thumb.
				draggingView = null;
				activeIndex = -1;
				break;
		}
		
		return false;
	}
	
	/**
	 * progress is the thumb's left edge divided by the scroll length of the current drag.
	 */
	public interface OnSeekBarChangeListener 
	{
		public void onProgressChanged(float progress);
		public void onStartTrackingTouch();
		public void onStopTrackingTouch();
	}
}
