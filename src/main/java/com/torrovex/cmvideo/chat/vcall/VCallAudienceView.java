/*
 * Holds one shared instance with a local and a remote rectangle, each mapping a region given in
 * source video pixels onto view pixels. updateRect fits the source to the view by width or by
 * height, scales the region by the same factor, shifts it by half of any overflow, and stores it
 * by type.
 */
package com.torrovex.cmvideo.chat.vcall;

import android.graphics.Rect;

public class VCallAudienceView {
    private static VCallAudienceView instance = null;
    private static final Object lock = new Object();
    public boolean enabled;
    public Rect localRect = null;
    public Rect remoteRect = null;

    public VCallAudienceView() {
    }

    public static VCallAudienceView getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new VCallAudienceView();
            }

            return instance;
        }
    }

    /**
     * Returns without touching either rectangle when any source or view dimension is zero or
     * negative, which also keeps the divisions below from dividing by zero.
     */
    public final void updateRect(int type, int top, int left, int width, int height, int srcWidth,
                                 int srcHeight, int viewWidth, int viewHeight) {
        if (srcWidth > 0 && srcHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            Rect rect = new Rect();
            boolean scaledByHeight = false;
            float ratio = (float)srcHeight;
            float srcWidthF = (float)srcWidth;
            ratio /= srcWidthF;
            // scaledHeight is the source height after fitting its width to the view; scaledWidth
            // is the source width after fitting its height.
            int scaledHeight = Math.round((float)viewWidth * ratio);
            int scaledWidth = Math.round((float)viewHeight / ratio);
            float scale;
            // The 1.01 factors allow one percent of slack for rounding. Example: a 720x1280 source
            // in a 1080x1920 view gives a ratio of 1.778, scaledHeight 1920 and scaledWidth 1080.
            // Since 1080 is not above 1090, the width branch is taken with scale 1.5.
            if (scaledHeight <= (int)(viewHeight * 1.01) && scaledWidth > (int)(viewWidth * 1.01)) {
                scale = (float)viewHeight / (float)srcHeight;
                scaledByHeight = true;
            } else {
                scale = (float)viewWidth / srcWidthF;
            }

            rect.top = Math.round((float)top * scale);
            rect.left = Math.round((float)left * scale);
            rect.bottom = Math.round((float)(top + height) * scale);
            rect.right = Math.round((float)(left + width) * scale);
            int offset;
            // Shift the rect by the part of the scaled stream that falls outside the view
            if (scale > 1.01) {
                // Half the overflow is removed. For example, scaledHeight 2000 in a 1920 view
                // shifts top and bottom up by 40.
                if (!scaledByHeight) {
                    offset = (scaledHeight - viewHeight) / 2;
                    rect.top -= offset;
                    rect.bottom -= offset;
                } else {
                    offset = (scaledWidth - viewWidth) / 2;
                    rect.left -= offset;
                    rect.right -= offset;
                }
            }

            // Type 0 stores the local rectangle; any other value, not just 1, stores the remote
            // one.
            if (type == 0) {
                this.localRect = rect;
            } else {
                this.remoteRect = rect;
            }

        }
    }
}
