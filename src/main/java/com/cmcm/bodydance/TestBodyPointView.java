/*
 * Draws body key points over the view. onDraw reads the detection results and image size from
 * fields, then scales the canvas from image size to view size. It maps each key point into the
 * display frame according to displayMode and rotation, and hands the points and their scores to
 * STUtils.drawBodyPoints. The scale matrix is built on the first draw that has results and is kept
 * after that.
 */
package com.cmcm.bodydance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.bodydance.utils.STUtils;
import com.sensetime.stmobile.model.STMobileBodyInfo;
import com.sensetime.stmobile.model.STPoint;

public class TestBodyPointView extends View {

    /**
     * Every constructor replaces this with initPaint's paint, so the color, width and style come
     * from there.
     */
    Paint paint = new Paint();
    private STMobileBodyInfo[] bodyInfos;
    private int imageWidth;
    private int imageHeight;
    private Matrix scaleMatrix;
    private Matrix matrix;
    private int displayMode = 0;
    private int rotation = 90;

    public TestBodyPointView(Context context)
    {
        super(context);
        initPaint();
    }
    public TestBodyPointView(Context context, @Nullable AttributeSet attrs)
    {
        super(context,attrs);
        initPaint();
    }

    public TestBodyPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context,attrs,defStyleAttr);
        initPaint();
    }

    private void  initPaint()
    {
        paint = new Paint();
        paint.setColor(Color.rgb(240,100,100));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override  protected void onLayout( boolean changed,  int  left,  int  top,  int  right,  int  bottom) {
        super.onLayout(changed,  left,  top,  right,  bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Copies the fields into locals so each field is read once and one draw works from a
        // single set of values.
        STMobileBodyInfo[] tempBodyInfos = bodyInfos;
        Matrix tempMatrix = matrix;
        int tempWidth = imageWidth;
        int tempHeight = imageHeight;

        if (canvas == null || tempBodyInfos == null || tempBodyInfos.length == 0) {
            return;
        }

        // Built once and cached, so a later change in view or image size does not rebuild it.
        // Example: a 1080x1920 view over a 720x1280 image gives a scale of 1.5 on both axes.
        if (scaleMatrix == null) {
            scaleMatrix = new Matrix();

            scaleMatrix.setScale((float) getWidth() / (float) imageWidth, (float) getHeight() / (float) imageHeight);
        }

        // Every point drawn below goes through scaleMatrix.
        canvas.setMatrix(scaleMatrix);

        for (int i = 0; i < tempBodyInfos.length; i++) {

            STPoint[] points =  tempBodyInfos[i].getKeyPoints();
            PointF[] centers = new PointF[points.length];
            for (int j = 0; j < points.length; j++) {
                centers[j] = new PointF(points[j].getX(), points[j].getY());
                // adjust the mapping points in different display screen mode
                if (displayMode == 1 && rotation == 90) {
                    // displayMode 1 with rotation 90 uses rotatePoint with only the image height.
                    // Every other combination goes through rotatePointInFrame with both width and
                    // height.
                    centers[j] = STUtils.rotatePoint(centers[j], tempHeight);
                } else {
                    centers[j] = STUtils.rotatePointInFrame(centers[j], tempWidth, tempHeight);
                }
            }
            float[] scores = tempBodyInfos[i].getKeyPointsScore();
            // The last argument is true for every displayMode other than 1.
            STUtils.drawBodyPoints(canvas,paint, centers,scores, tempWidth, tempHeight, (displayMode != 1));

        }

    }
}
