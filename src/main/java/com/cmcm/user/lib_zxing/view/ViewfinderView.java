/*
 * Draws the scanner overlay over a camera preview. It darkens everything outside the framing
 * rectangle from CameraManager, draws four corner brackets, slides a scan-light bitmap down the
 * frame and plots candidate result points. Other code fills possibleResultPoints, and each draw
 * takes that set and starts a new one. While no result bitmap is set, every draw schedules a
 * redraw of the frame area 20 ms later, which keeps the animation running. The constructor also
 * writes CameraManager's static inner-rect fields.
 */
package com.cmcm.user.lib_zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.lib_zxing.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderView extends View {


    private final Paint paint;
    private final int maskColor;
    private final int resultColor;
    private final int possibleResultColor;
    /**
     * Package-visible so other code can add points. onDraw replaces it with a fresh set whenever
     * it draws a non-empty one.
     */
    Collection<ResultPoint> possibleResultPoints;
    private Bitmap resultBitmap;
    private Bitmap scanLightBitmap;
    /**
     * Zero means the line has not started, and onDraw then moves it to the frame's top.
     */
    private int scanLineY;//扫描线的y值
    private Collection<ResultPoint> lastResultPoints;

    //自定义属性
    private int laserColor;
    private int cornerLength;
    private int cornerThickness;
    private int scanSpeed;
    private boolean drawResultPoints;


    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        possibleResultColor = resources.getColor(R.color.possible_result_points);
        possibleResultPoints = new HashSet<>(5);
        this.scanLightBitmap = BitmapFactory.decodeResource(resources, R.drawable.scan_light);


        //获取自定义属性和默认值
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.innerrect);
        // Attribute indices: 0 laser color, 1 corner length, 2 corner thickness, 4 inner-rect
        // left, 5 scan-light drawable, 6 draw-points flag, 7 scan speed. A value of -1 marks an
        // absent left offset, and CameraManager's current value is then kept.
        float innerRect_left = typedArray.getDimension(4, -1);
        if (innerRect_left != -1) {
            CameraManager.innerRectLeft = (int) innerRect_left;
        }
        // Width and height are always set to 180 dp, whatever the attributes say.
        CameraManager.innerRectWidth = DimenUtils.dpToPx(180);
        CameraManager.innerRectHeight = DimenUtils.dpToPx(180);
        laserColor = typedArray.getColor(0, Color.parseColor("#45DDDD"));
        // The fallback values 65 and 15 are raw pixels, not dp.
        cornerLength = (int) typedArray.getDimension(1, 65);
        cornerThickness = (int) typedArray.getDimension(2, 15);
        typedArray.getDrawable(5);
        int drawableId = typedArray.getResourceId(5, R.drawable.scan_light);
        scanLightBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        scanSpeed = typedArray.getInt(7, 5);
        drawResultPoints = typedArray.getBoolean(6, true);
        typedArray.recycle();

    }

    @Override
    public final void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Four bands surround the frame: full-width strips above and below it, and left and right
        // strips between them. The +1 offsets treat frame.right and frame.bottom as part of the
        // frame.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            paint.setColor(laserColor);
            paint.setStyle(Paint.Style.FILL);
            //左上角
            canvas.drawRect(frame.left - cornerThickness, frame.top, frame.left, frame.top + cornerLength, paint);
            canvas.drawRect(frame.left - cornerThickness, frame.top - cornerThickness, frame.left + cornerLength, frame.top, paint);

            //右上角
            canvas.drawRect(frame.right, frame.top, frame.right + cornerThickness, frame.top + cornerLength, paint);
            canvas.drawRect(frame.right - cornerLength, frame.top - cornerThickness, frame.right + cornerThickness, frame.top, paint);


            //左下角
            canvas.drawRect(frame.left - cornerThickness, frame.bottom - cornerLength, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.left - cornerThickness, frame.bottom, frame.left + cornerLength, frame.bottom + cornerThickness, paint);

            //右下角
            canvas.drawRect(frame.right, frame.bottom - cornerLength, frame.right + cornerThickness, frame.bottom, paint);
            canvas.drawRect(frame.right - cornerLength, frame.bottom, frame.right + cornerThickness, frame.bottom + cornerThickness, paint);

            //绘制扫描线，起始位置为frame.top，到底部后回到顶部
            if (scanLineY == 0) {
                scanLineY = frame.top;
            }
            // The line is 30 px tall, so it wraps to the top once it is within 30 px of the
            // bottom, which keeps it inside the frame. With top 200, bottom 560 and speed 5 it
            // steps 200, 205, and so on, then jumps back at 530.
            if (scanLineY >= frame.bottom - 30) {
                scanLineY = frame.top;
            } else {
                scanLineY += scanSpeed;
            }
            Rect scanRect = new Rect(frame.left, scanLineY, frame.right, scanLineY + 30);
            //画激光扫描线
            canvas.drawBitmap(scanLightBitmap, null, scanRect, paint);

            Collection<ResultPoint> possibleResultPoints = this.possibleResultPoints;
            Collection<ResultPoint> lastPossibleResultPoints = lastResultPoints;
            if (possibleResultPoints.isEmpty()) {
                lastResultPoints = null;
            } else {
                // Points added after this draw go into the new set for the next frame. This
                // frame's set becomes lastResultPoints.
                this.possibleResultPoints = new HashSet<>(5);
                lastResultPoints = possibleResultPoints;
                paint.setAlpha(255);
                paint.setColor(possibleResultColor);
                if (drawResultPoints) {
                    for (ResultPoint point : possibleResultPoints) {
                        canvas.drawCircle(frame.left + point.getX(), frame.top
                                + point.getY(), 6.0f, paint);
                    }
                }
            }

            // The previous frame's points are drawn again at radius 3 beside the current ones at
            // radius 6. Both are offset by the frame's top-left corner.
            if (lastPossibleResultPoints != null) {
                paint.setAlpha(127);
                paint.setColor(possibleResultColor);
                if (drawResultPoints) {
                    for (ResultPoint point : lastPossibleResultPoints) {
                        canvas.drawCircle(frame.left + point.getX(), frame.top
                                + point.getY(), 3.0f, paint);
                    }
                }
            }

            //只刷新扫描框的内容，其他地方不刷新,扫码框内重新绘制
            postInvalidateDelayed(20L, frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    /**
     * Clearing the result invalidates the whole view, so the mask goes back to maskColor and the
     * else branch restarts the scan animation.
     */
    public final void clearResultBitmap() {
        resultBitmap = null;
        invalidate();
    }
}
