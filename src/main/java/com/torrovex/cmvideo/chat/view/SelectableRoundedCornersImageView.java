/*
 * Draws an ImageView's normal output clipped to a rectangle with four separately sized corner
 * radii, which are read from XML attributes when the view is inflated. onDraw renders the
 * superclass drawing into an offscreen ARGB bitmap, paints the rounded path onto the real canvas,
 * then draws the offscreen bitmap with SRC_IN so that its pixels keep only the alpha already on
 * the canvas. Resource images are decoded to bitmaps before they are set.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;

public class SelectableRoundedCornersImageView extends ImageView {
    public static final String TAG = "SelectableRoundedCornersImageView";
    /**
     * Carries the SRC_IN transfer mode for the final bitmap draw; the path is drawn with a
     * separate plain paint.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float topLeftRadius = 00.0f;
    private float topRightRadius = 00.0f;
    private float bottomLeftRadius = 00.0f;
    private float bottomRightRadius = 00.0f;
    private Path path;
    private int maxSpace;

    public SelectableRoundedCornersImageView(Context context) {
        super(context);
    }


    public SelectableRoundedCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }


    public SelectableRoundedCornersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // The getDimension indices are positions in the styleable array, so they must match the
        // declared attribute order; a missing attribute leaves its corner square at 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectableRoundedCornersImageView);
        if (a != null) {
            topLeftRadius = a.getDimension(1, 0.0f);
            topRightRadius = a.getDimension(3, 0.0f);
            bottomLeftRadius = a.getDimension(0, 0.0f);
            bottomRightRadius = a.getDimension(2, 0.0f);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Bitmap.createBitmap throws for a zero width or height, so this needs a laid-out view; a
        // new bitmap is allocated on every frame.
        Bitmap b = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(b);
        // Calling the superclass on the offscreen canvas keeps ImageView's scaling and padding in
        // the clipped result.
        super.onDraw(mCanvas);

        int w = b.getWidth();
        int h = b.getHeight();

        paint.setAntiAlias(true);
        paint.setColor(0xff424242);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //构造路径
        path = new Path();

        // Each corner takes an x and a y radius; equal pairs give circular arcs, for example a
        // topLeftRadius of 12 gives a 12 by 12 px arc.
        float outerR[] = {topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius};//左上角、右上角、右下角、左下角顺时针

        RectF rect = new RectF(0, 0, w, h);

        path.addRoundRect(rect,outerR, Path.Direction.CW);
        // A default paint is opaque black with no transfer mode, so the path lays down full alpha
        // where the image may appear.
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
        // With SRC_IN, each bitmap pixel is scaled by the canvas alpha under it, so the image
        // shows only inside the rounded path.
        canvas.drawBitmap(b, 0, 0, this.paint);
    }

    @Override
    public void setImageResource(int resId) {
        // Decoding to a Bitmap makes the drawable a bitmap; if decoding fails, decodeResource
        // returns null and the image is cleared.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
        setImageBitmap(bm);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    private int getMaxSpace() {
        if (maxSpace <= 0) {
            maxSpace = DimenUtils.dpToPx(getContext(), 350.0F);
        }
        return maxSpace;
    }
}
