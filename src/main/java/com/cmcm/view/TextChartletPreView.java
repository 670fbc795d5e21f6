/*
 * Keeps a list of sticker bitmaps and draws them. The VideoEditHandler.BitmapRenderer callbacks
 * and removeBitmapByName change the list, and each call invalidates the view. onDraw then paints
 * every entry through ChartletDrawUtil at scale 1 and notifies the OnDrawFinishListener after each
 * draw. ChartletDrawUtil.renderBitmap paints a list into a fixed 320 by 426 ARGB_8888 bitmap at a
 * scale the caller chooses, placing, scaling and rotating each sticker about its centre.
 */
package com.cmcm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralviria.recordlib.service.model.base.WrapBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 渲染文字贴纸
 */
public class TextChartletPreView extends View implements VideoEditHandler.BitmapRenderer {

    private static final String TAG = "TextChartletPreView";

    private Paint paint;

    private OnDrawFinishListener drawFinishListener;

    public void setOnDrawFinishListener(OnDrawFinishListener listener) {
        this.drawFinishListener = listener;
    }

    /**
     * getBitmaps hands out this list itself, so changes made through it show up on the next draw.
     */
    private List<WrapBitmap> bitmaps = new ArrayList<>();//当前正创建的准备放的贴纸 list

    public TextChartletPreView(Context context) {
        super(context);
        initPaint();
    }

    public TextChartletPreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TextChartletPreView(Context context, @Nullable AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @TargetApi(21)
    public TextChartletPreView(Context context, @Nullable AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The listener fires on every draw, including draws caused by render() or by unrelated
        // invalidations.
        ChartletDrawUtil.drawBitmaps(canvas, 1f, bitmaps);
        if (drawFinishListener != null) {
            drawFinishListener.onDrawFinished();
        }
    }

    @Override
    public final void onBitmapAdded(WrapBitmap bitmap) {
        // contains uses equals, so adding an entry that is already present only triggers a redraw.
        if (!bitmaps.contains(bitmap)) {
            bitmaps.add(bitmap);
        }
        invalidate();
    }

    @Override
    public final void onBitmapRemoved(WrapBitmap bitmap) {
        if (bitmap != null && bitmaps.contains(bitmap)) {
            bitmaps.remove(bitmap);
        }
        invalidate();
    }

    /**
     * Removes only the first entry whose name matches; a null or empty name returns without a
     * redraw.
     */
    public final void removeBitmapByName(String bitmapName) {
        if (this.bitmaps == null) return;
        if (TextUtils.isEmpty(bitmapName)) {
            return;
        }
        for (int i = 0; i < this.bitmaps.size(); i++) {
            if (bitmapName.equals(this.bitmaps.get(i).getName())) {
                bitmaps.remove(i);
                break;
            }
        }
        invalidate();
    }

    @Override
    public final void render() {
        invalidate();
    }

    public List<WrapBitmap> getBitmaps() {
        return bitmaps;
    }


    public interface OnDrawFinishListener {
        void onDrawFinished();
    }

    public static class ChartletDrawUtil {
        /**
         * 绘制此种预览底图相关需要 canvas 以及自身的 bitmaps list ，用于绘制对应的现在已经加入的贴纸 bitmap
         */
        private static void drawBitmaps(Canvas canvas, float scale, List<WrapBitmap> bitmaps) {

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // One matrix serves every sticker. setTranslate replaces its contents on each pass, so
            // no transform carries over from one sticker to the next.
            Matrix matrix = new Matrix();
            for (WrapBitmap bitmap : bitmaps) {
                if (bitmap != null) {
                    Rect rect = bitmap.getLoc();
                    // The loc centre is multiplied by scale and the bitmap's half size is
                    // subtracted, so the bitmap's middle lands there. For example, left 100, width
                    // 50 and scale 0.5 give (100 + 25) * 0.5 - 25 = 37.5, cast to 37. Half sizes
                    // use integer division.
                    int trueX = (int) ((rect.left + bitmap.getBitmap().getWidth() / 2) * scale -
                            bitmap.getBitmap().getWidth() / 2);
                    int trueY = (int) ((rect.top + bitmap.getBitmap().getHeight() / 2) * scale -
                            bitmap.getBitmap().getHeight() / 2);
                    matrix.setTranslate(trueX, trueY);

                    float scaleX = trueX + bitmap.getBitmap().getWidth() / 2;
                    float scaleY = trueY + bitmap.getBitmap().getHeight() / 2;
                    // Scaling and rotation pivot on the bitmap's centre at its placed position,
                    // applied in this order: the global scale, the sticker's own scale when it is
                    // not 1, then its rotation in degrees when it is not 0.
                    matrix.postScale(scale, scale, scaleX, scaleY);

                    if (bitmap.getScale() != 1) {
                        matrix.postScale(bitmap.getScale(), bitmap.getScale(), scaleX,
                                scaleY);
                    }
                    if (bitmap.getRotate() != 0) {
                        matrix.postRotate(bitmap.getRotate(), scaleX, scaleY);
                    }

                    canvas.drawBitmap(bitmap.getBitmap(), matrix, paint);
                    new StringBuilder("name: ")
                            .append(bitmap.getName())
                            .append(" scale:")
                            .append(bitmap.getScale())
                            .append(" lastScale:")
                            .append(bitmap.getLastScale())
                            .append("  LocW-H:")
                            .append(bitmap.getLoc().width())
                            .append("-")
                            .append(bitmap.getLoc().height())
                            .append(" rect:")
                            .append(bitmap.getLoc())
                            .append("  touchRect:")
                            .append(bitmap.getTouchLoc())
                            .append(" touchW-H:")
                            .append(bitmap.getTouchLoc().width())
                            .append("-")
                            .append(bitmap.getTouchLoc().height())
                            .append("  bitW-H:")
                            .append(bitmap.getBitmap().getWidth())
                            .append("-")
                            .append(bitmap.getBitmap().getHeight());
                }
            }
            new StringBuilder("   bitmapSize: ")
                    .append(bitmaps.size());
        }

        /**
         * The output is 320 by 426 pixels whatever the scale, so anything placed beyond those
         * bounds is clipped by the canvas.
         */
        public static Bitmap renderBitmap(float scale, List<WrapBitmap> bitmaps) {
            Bitmap bitmap = null;
            bitmap = Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888);
            drawBitmaps(new Canvas(bitmap), scale, bitmaps);
            return bitmap;
        }
    }
}
