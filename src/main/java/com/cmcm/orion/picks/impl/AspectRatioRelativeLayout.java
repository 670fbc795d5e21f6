/*
 * A RelativeLayout that corrects its size to a fixed width-to-height ratio, 16:9 by default. It
 * measures normally first. Only when the result differs from the ratio by more than 1% does it
 * force exact dimensions, chosen from the two measure spec modes.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AspectRatioRelativeLayout extends RelativeLayout {
    /**
     * Width divided by height; zero turns the correction off.
     */
    float aspectRatio = 1.7777778F;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.aspectRatio != 0.0f) {
            int originalView_w = getMeasuredWidth();
            int originalView_h = getMeasuredHeight();
            // Target ratio over measured ratio, so a value near 1 means the shape already fits.
            float ar = this.aspectRatio / (((float) originalView_w) / ((float) originalView_h));
            float arDiff = ar - 1.0f;
            boolean hasDifference = false;
            // Within 1% (|ar - 1| ≤ 0.01) the first measurement is kept.
            if (!(Math.abs(arDiff) <= 0.01f)) {
                hasDifference = true;
            }
            if (hasDifference) {
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                // When both sides carry the same constraint, the side that is too long for the
                // ratio shrinks. For 1080x1080, ar ≈ 1.78, so height becomes (int)(1080 /
                // 1.7777778) = 607. For 1920x540, ar = 0.5, so width becomes 960.
                if ((widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) || (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
                    if (arDiff > 0.0f) {
                        originalView_h = (int) (((float) originalView_w) / this.aspectRatio);
                    } else {
                        originalView_w = (int) (this.aspectRatio * ((float) originalView_h));
                    }
                } else if (widthMode == MeasureSpec.EXACTLY || (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.UNSPECIFIED)) {
                    originalView_h = (int) (((float) originalView_w) / this.aspectRatio);
                } else if (heightMode == MeasureSpec.EXACTLY || (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.UNSPECIFIED)) {
                    originalView_w = (int) (this.aspectRatio * ((float) originalView_h));
                } else {
                    // Any other pairing, e.g. both UNSPECIFIED, keeps the first measurement.
                    return;
                }
                // Re-measuring with EXACTLY specs makes the children lay out inside the corrected
                // size.
                super.onMeasure(MeasureSpec.makeMeasureSpec(originalView_w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(originalView_h, MeasureSpec.EXACTLY));
            }
        }
    }
}
