/*
 * Draws one drawable resource as a bitmap, rotated about its centre. Attributes give the rotation
 * and source at construction. Each attach decodes the bitmap, scales it to the view if the view is
 * measured, and rebuilds the rotation matrix. Detach recycles it. setRotate and setResId only take
 * effect at the next attach.
 */
package com.cmcm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;

@SuppressLint("AppCompatCustomView")
public class RotateLocalImageView extends View {
    private Context context;

    private int resId;
    /**
     * Angle in degrees applied around the bitmap centre when the view is attached.
     */
    private float rotation = 0f;
    private Matrix matrix;
    private Bitmap bitmap;

    public RotateLocalImageView(Context context) {
        this(context, null);
    }

    public RotateLocalImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateLocalImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Reads the rotate and android:src attributes; attrs may be null for views built in code,
        // leaving both at 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateLocalImageView, defStyleAttr, 0);
        rotation = a.getInteger(R.styleable.RotateLocalImageView_rotate, 0);
        // A resource id of 0 means no image, so the resId > 0 check at attach skips decoding.
        resId = a.getResourceId(R.styleable.RotateLocalImageView_android_src, 0);
        a.recycle();

        matrix = new Matrix();
    }

    /**
     * Stores the angle only; the matrix is rebuilt at the next attach.
     */
    public void setRotate(float rotation) {
        this.rotation = rotation;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resId > 0)
        {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);

            // The bitmap is stretched to the view only when the view already has a measured size;
            // otherwise it is drawn at its decoded size.
            if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0 ) {
                bitmap = Bitmap.createScaledBitmap(bitmap, getMeasuredWidth(), getMeasuredHeight(), false);
            }
        }
        // Reset first so that repeated attach cycles do not stack rotations.
        matrix.reset();
        if (bitmap != null) {
            // Pivots on the bitmap's centre; after scaling, this is also the view's centre. For
            // example, a 200×100 bitmap rotates about (100, 50).
            matrix.postRotate(rotation, bitmap.getWidth() / 2,  bitmap.getHeight() / 2);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is recycled and cleared here, so the next attach decodes it again from resId.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            setBackground(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first attach or after detach.
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, matrix, null);
    }
}
