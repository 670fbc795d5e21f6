/*
 * Holds shared state for rounded drawing: a filter that turns on anti-aliasing and bitmap
 * filtering, a SRC_IN transfer mode, assignable filter and mode slots, and a width and height.
 */
package com.lib.ui;

import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

public class RoundClipper {
	/**
	 * Clear mask 0, so this filter only adds those two flags.
	 */
	public final DrawFilter antiAliasFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	public DrawFilter drawFilter;
	public final Xfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	public Xfermode xfermode;
	public final boolean enabled;
	public int width;
	public int height;

	public RoundClipper() {
		enabled = true;
	}

}
