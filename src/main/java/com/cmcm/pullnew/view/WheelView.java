/*
 * Draws a prize wheel at a fixed size derived from the screen width and reacts to a
 * WheelRotateAnimation that drives its spin. onMeasure sets the centre, rectangles and paints, and
 * setBitInfos supplies the slices. onDraw paints a rounded background and then a layer that
 * getImageBitmap builds with one icon per slice. Spin progress arrives through onAngleUpdate and
 * is applied as the view's own rotation on the handler's thread. When the spin finishes,
 * onSpinFinish either hands control back to TurnplateActivity or starts its result flow, depending
 * on finishAfterSpin.
 */
package com.cmcm.pullnew.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.cmcm.BloodEyeApplication;
import com.cmcm.game.util.VideoDownloader;
import com.cmcm.pullnew.WheelRotateAnimation;
import com.cmcm.pullnew.activity.TurnplateActivity;
import com.cmcm.pullnew.activity.TurnplateActivity$5;
import com.cmcm.pullnew.activity.TurnplateActivity$6;
import com.cmcm.pullnew.bean.BitWheelInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;

import java.io.InputStream;
import java.util.List;

public class WheelView extends View implements WheelRotateAnimation.RotateUpdateListener{

    /**
     * One entry per slice. setBitInfos sets the list, and getImageBitmap reads each entry's bitmap
     * and stores a new itemBitmap into the entry on every draw.
     */
    private List<BitWheelInfo> bitInfos;

    /**
     * Used only around the invalidate call in setBitInfos.
     */
    private Object lock = new Object();
    /**
     * 文字颜色
     */
    private int textColor = 0xFFFFFFFF;

    /**
     * 扇形主圆
     */
    private RectF outerRect = new RectF();
    /**
     * 扇形背景圆
     */
    private RectF innerRect = new RectF();
    /**
     * 中心位置
     */
    private int center;
    /**
     * 每一等份的角度
     */
    private float itemAngle;
    /**
     * 度数，控制旋转
     */
    private volatile float rotation = 0;

    /**
     * 记录需要画几等份
     */
    private int itemCount;
    private Bitmap imageBitmap;

    /**
     * Sizes are fractions of the screen width, fixed when the view is constructed. With a 1080 px
     * screen, outerSize is 791.64, innerSize 578.88, iconSize 194.4 and textSize 33.48.
     */
    private float outerSize = DimenUtils.getScreenWidth() * 0.733f;
    private float innerSize = DimenUtils.getScreenWidth() * 0.536f;
    private float iconSize = DimenUtils.getScreenWidth() * 0.18f;
    private float textSize = DimenUtils.getScreenWidth() * 0.031f;
    private int shadowColor = 0x99FFDE00;
    /**
     * Static and public, so it is computed once at class load. A 1080 px screen gives 960.12,
     * which onMeasure truncates to 960.
     */
    public static float wheelSize = DimenUtils.getScreenWidth() * 0.889f;
    private Canvas drawCanvas;
    private TextPaint textPaint;
    /**
     * Decoded from the application's resources for each new view; onDraw masks it into the rounded
     * background.
     */
    public Bitmap interiorBitmap = BitmapFactory.decodeResource(BloodEyeApplication.getInstance().getResources(), R.drawable.turntable_img_interior);
    private Paint bgPaint;
    private int pos = 0;//记录转盘位置下标；
    public boolean spinning = false; //转盘是否正在旋转
    /**
     * When true, onSpinFinish only re-enables interaction instead of running the result flow. It
     * is set through setFinishAfterSpin.
     */
    private boolean finishAfterSpin = false;
    public WheelRotateAnimation rotateAnimation;
    public long maxDuration;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context) {
        this(context, null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs are ignored: the view always measures wheelSize by wheelSize. center,
        // both rects and the paints are rebuilt here, so drawing relies on a measure pass having
        // run. For a 1080 px screen, center is 480, outerRect spans 84.18 to 875.82 on both axes,
        // and innerRect covers the whole 960 px view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        center = (int) (wheelSize / 2);
        setMeasuredDimension((int) wheelSize, (int) wheelSize);
        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setDither(true);
        bgPaint.setColor(shadowColor);

        outerRect = new RectF(center - outerSize / 2f, center - outerSize / 2f, center + outerSize / 2f, center + outerSize / 2f);
        innerRect = new RectF(center - wheelSize / 2f, center - wheelSize / 2f, center + wheelSize / 2f, center + wheelSize / 2f);
    }

    /**
     * 添加抽奖点
     */
    public void setBitInfos(List<BitWheelInfo> list) {
            // list must be non-null. The slice angle is a float, so 8 items give 45 and 7 give
            // about 51.4.
            bitInfos = list;
            // An empty list gives itemCount 0 and, by float division, an infinite itemAngle.
            // onDraw returns before using either.
            itemCount = bitInfos.size();
            itemAngle = 360f / itemCount;
            synchronized (lock) {
              invalidate();
            }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCanvas = canvas;
        // Nothing is drawn until setBitInfos has supplied a non-empty list.
        if (bitInfos == null || bitInfos.size() == 0) {
            return;
        }
        //画圆角底图
        Bitmap bitmap = interiorBitmap;
        Canvas roundCanvas = drawCanvas;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The radius is half the height, computed by integer division before widening to float.
        // For a square source, the rounded rect is a full circle.
        float roundPx = height / 2;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas2.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas2.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the source bitmap only where the grey rounded rect was drawn, so everything
        // outside the rounding becomes transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas2.drawBitmap(bitmap, rect, rect, paint);
        // The masked image is scaled into innerRect, which covers the whole view, and the icon
        // layer is drawn over it next.
        roundCanvas.drawBitmap(output, null, innerRect, null);

        drawCanvas.drawBitmap(getImageBitmap(), 0, 0, null);
    }

    /**
     * 按照位置画图
     * 使用新的canvas画一张内圆图
     */
    private Bitmap getImageBitmap() {
        // Allocates a view-sized bitmap on each call. The dial canvas is rotated by rotation and
        // each item layer by -rotation plus i*part, so the two cancel and item i lands i*part
        // degrees clockwise from the top. With 8 items, the icons sit at 0, 45, 90 and so on up to
        // 315 degrees.
        imageBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas dialBackCanvas = new Canvas(imageBitmap);
        dialBackCanvas.rotate(rotation, center, center);
        float start = -rotation;
        float part = 360f / itemCount;

        for (int i = 0; i < itemCount; i++) {

            bitInfos.get(i).itemBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);//一个大的bitmap
            Canvas itemCanvas = new Canvas(bitInfos.get(i).itemBitmap);//在大的bitmap画一个小的bitmap
            itemCanvas.rotate(start, center, center);//在原来的大的bitmap画

            Bitmap bitmap = bitInfos.get(i).bitmap;

            // Icons that are missing, recycled or zero-sized are skipped, but the slice still gets
            // an empty layer.
            if (null != bitmap && !bitmap.isRecycled() && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                // The icon width is outerRect's width scaled by iconSize/innerSize, and the height
                // keeps the bitmap's aspect ratio. On a 1080 px screen the ratio is 0.3358,
                // ouWidth is 791 and sWidth is 265, so a 200 by 100 icon gets an sHeight of 132.
                float widthRatio = iconSize / innerSize;
                int ouWidth = (int) (outerRect.right - outerRect.left);
                int sWidth = (int) (widthRatio * ouWidth);//bitmap实际宽度

                int sHeight = (int) (bitmap.getHeight() * sWidth * 1.0f / bitmap.getWidth());//bitmap实际高度
                // topEdge lies a fifth of the radius below the top of outerRect: 480 - 395 + 79.1
                // gives 164. The icon is centred vertically on that point, shifted down by 10 dp.
                int topEdge = (int) ((center - ouWidth / 2) + (ouWidth / 2f) * 1.0f / 5); //bitmap偏移高度
                int xEdge = center - sWidth / 2;//x距离；

                Rect iconRect = new Rect(xEdge, topEdge - sHeight / 2 + DimenUtils.dpToPx(10), center + sWidth / 2, topEdge + sHeight / 2 + DimenUtils.dpToPx(10));
                StringBuilder logText = new StringBuilder("drawIcon     bitmap :");
                logText.append(bitmap);
                itemCanvas.drawBitmap(bitmap, null, iconRect, null);
            }

            dialBackCanvas.drawBitmap(bitInfos.get(i).itemBitmap, 0, 0, null);
            start += part;
        }
        return imageBitmap;
    }

    @Override
    public final void onAngleUpdate(float angle) {
        // The angle is applied through View.setRotation on the handler's thread, so the whole view
        // turns as one; the rotation field read by getImageBitmap is not changed here.
        // getHandler() is only non-null while the view is attached.
        getHandler().post(new Runnable() {
            @Override
            public final void run() {
                setRotation(angle);
                new StringBuilder("  progress: ").append(angle);
            }
        });
    }

    @Override
    public final void onSpinStop() {
        // Only clears the spinning flag; unlike onSpinFinish, it starts nothing afterwards.
        spinning = false;
    }

    @Override
    public final void onSpinFinish() {
        spinning = false;
        // finishAfterSpin chooses between just handing interaction back to the activity and
        // running the result flow below.
        if (finishAfterSpin) {
            getHandler().post(new Runnable() {
                @Override
                public final void run() {
                    if (getContext() != null && getContext() instanceof TurnplateActivity) {
                        ((TurnplateActivity) getContext()).setInteractive(true);
                    }
                }
            });
        }  else {
            if (getContext() == null) {
                return;
            }
            getHandler().post(new Runnable() {

                @Override
                public final void run() {
                    if (getContext() == null || !(getContext() instanceof TurnplateActivity)) {
                        return;
                    }
                    TurnplateActivity activity = (TurnplateActivity) getContext();
                    // These two steps run before the data checks, so the rotate messages are
                    // removed and the blink starts even when a check below returns early.
                    activity.removeRotateMessages();
                    activity.startBlink();

                    if (activity.wheelData == null || activity.wheelData.list == null) {
                        return;
                    }

                    // winIndex must fall inside the list: with 8 entries, 7 passes and 8 does not.
                    // A finishing activity or a missing startResult also ends the flow here.
                    if (activity.wheelData.list.size() >= activity.winIndex + 1 && !activity.isFinishing()) {
                        if (activity.startResult == null) {
                            return;
                        }

                        // Slices of type 1 go straight to onSpinFinished. Other types first cover
                        // the screen with animMask and play the chest animation. They fall back to
                        // re-enabling interaction and hiding the mask when memory is low or the
                        // JSON stream cannot be opened.
                        if (activity.wheelData.list.get(activity.winIndex).type != 1) {
                            activity.animMask.setVisibility(View.VISIBLE);
                            if (Commons.isLowMemory()) {
                                activity.setInteractive(true);
                                activity.animMask.setVisibility(View.GONE);
                            } else {
                                final InputStream stream = VideoDownloader.getInstance().openVideoStream("pick_up_anim_json.json");
                                if (stream == null) {
                                    activity.setInteractive(true);
                                    activity.animMask.setVisibility(View.GONE);
                                    return;
                                }
                                // The load listener receives both the activity and the open
                                // stream, and the chest animation's update listener is attached
                                // right after.
                                LottieComposition.Factory.fromInputStream(stream, new TurnplateActivity$5(activity, stream));
                                activity.chestAnimation.addAnimatorUpdateListener(new TurnplateActivity$6(activity));
                            }
                        } else {
                            activity.onSpinFinished();
                        }
                    }
                }
            });
        }
    }

    public int getPos() {
        return pos;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    /**
     * Setting the flag before the spin ends makes onSpinFinish take its short branch. A running
     * rotateAnimation is also told to decelerate.
     */
    public final void setFinishAfterSpin(boolean finishAfterSpin) {
        this.finishAfterSpin = finishAfterSpin;
        if (rotateAnimation != null) {
            rotateAnimation.decelerate();
        }
    }
}
