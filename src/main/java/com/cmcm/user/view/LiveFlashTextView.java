/*
 * A TextView that, while flashing is enabled and its window is visible, paints a moving flash
 * image clipped to a mask image behind its text. Each draw works in an offscreen layer. It draws
 * the mask, which has been scaled to the view size. It then draws the flash bitmap through a
 * translation matrix in SRC_ATOP mode, so the flash shows only where the mask has pixels. Finally
 * it shifts the matrix and schedules the next frame 20 ms later. super.onDraw then paints the text
 * on top.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * 带有循环闪烁动画的文案文本框
 */
public class LiveFlashTextView extends TextView {

    /**
     * Horizontal offset of the flash bitmap; it starts at -250 px and advances 6 px per frame.
     */
    private Matrix matrix;
    private Bitmap maskBitmap;
    private Bitmap flashBitmap;
    private int frameIndex;

    /**
     * Changed through setFlashed, which does not invalidate, so a change takes effect at the next
     * draw.
     */
    private boolean flashEnabled = true;

    /**
     * 共享的画笔
     */
    private static Paint paint;

    public LiveFlashTextView(Context context) {
        this(context, null);
    }

    public LiveFlashTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveFlashTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The paint is static and shared by all instances, so each constructor reapplies the same
        // settings to it.
        if(paint == null){
            paint = new Paint();
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        matrix = new Matrix();
        matrix.postTranslate(-250f, 0);

        flashBitmap = loadBitmap(R.drawable.video_live_tag_anim);
        maskBitmap = loadBitmap(R.drawable.video_live_tag_mask);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(w == 0 || h == 0){
            return;
        }
        // Replaces the mask with a copy scaled to exactly w by h. Example: a 100x40 mask in a
        // 300x60 view scales by 3 and 1.5. A later size change scales the already-scaled copy.
        Bitmap target = this.maskBitmap;
        int width = target.getWidth();
        int height = target.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) w/width);
        float scaleHeight = ((float) h/height);
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap result = target;
        // A zero-sized mask is kept as is, and the scale factors computed from it go unused.
        if (width > 0 && height > 0) {
            result = Bitmap.createBitmap(target, 0, 0, width, height, matrix, true);
        }
        this.maskBitmap = result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (flashEnabled && windowVisible) {
            // The layer confines SRC_ATOP to the mask drawn inside it, rather than to whatever
            // lies behind the view.
            int ct = canvas.saveLayer(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint, Canvas.ALL_SAVE_FLAG);
            Xfermode xf = paint.getXfermode();
            // 60 frames of +6 px move the flash 360 px, from -250 to 110, and the 61st frame jumps
            // back by 360. One sweep takes about 61 frames, or roughly 1.2 s at 20 ms per frame.
            if (frameIndex < 60) {
                matrix.postTranslate(6f, 0);
                frameIndex++;
            } else {
                frameIndex = 0;
                matrix.postTranslate(-360f, 0);
            }
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(flashBitmap, matrix, paint);
            paint.setXfermode(xf);
            canvas.restoreToCount(ct);
            // A new frame is scheduled only while both conditions hold; once either fails the loop
            // stops until something else triggers a draw.
            this.postInvalidateDelayed(20);
        }
        super.onDraw(canvas);
    }

    private Bitmap loadBitmap(int resId){
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(resId);
        return drawable.getBitmap();
    }

    /**
     * The new mask is neither scaled nor redrawn here; it is resized only on the next size change.
     */
    public void setMask(Bitmap mask){
        maskBitmap = mask;
    }

    public void setFlashed(boolean flashed){
        flashEnabled = flashed;
    }

    private boolean windowVisible;
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        windowVisible = visibility == VISIBLE;
        super.onWindowVisibilityChanged(visibility);
    }
}
