/*
 * Places its first child at a stored rectangle rather than at the frame it is given. The first
 * layout pass records the incoming bounds, and later passes reuse them. setBounds replaces the
 * rectangle and lays the child out again at once, and the four getters return the stored edges.
 */
package com.cmcm.shortvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FullScreenLayout extends FrameLayout {
	
	// bounds are taken from the first layout pass and kept afterwards
	private boolean firstLayout = true;
	private int left;
	private int top;
	private int right;
	private int bottom;
	
	public FullScreenLayout(Context context) {
		super(context);
	}
	
	public FullScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FullScreenLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    // After the first pass, the l, t, r and b values passed in are ignored, so resizing this
	    // layout does not resize the child.
	    if(firstLayout) {
			left = l;
			top = t;
			right = r;
			bottom = b;
			firstLayout = false;
		} 
		// Requires at least one child, because it is laid out without a check.
		View child = getChildAt(0);
		
		child.layout(left, top, right, bottom);
	}
	
	public int getB() {
		return bottom;
	}
	
	public int getL() {
		return left;
	}
	
	public int getR() {
		return right;
	}
	
	public int getT() {
		return top;
	}
	
	
	public final void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
    	this.right = right;
    	this.bottom = bottom;
    	// Clearing the flag here stops a later first onLayout from overwriting the bounds set by
    	// this call.
    	firstLayout = false;
    	
    	View child = getChildAt(0);
		child.layout(this.left, this.top, this.right, this.bottom);
		invalidate();
	}
	
}
