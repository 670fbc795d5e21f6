/*
 * Drives a 4x4 grid of falling particles inside a bounds rectangle. The constructor builds all
 * sixteen Particle objects and seeds each through the generator chosen by mode; with mode left at
 * 3 that is initBitmap. Every generator gives a particle a five-slot path of control points, a
 * random speed, a duration equal to vertical travel divided by speed, a start position, a bitmap
 * index and a scale, and it leaves startTime at -1. A call with first=false respawns a particle at
 * the top edge. initBitmap instead marks it ended once the animator's duration has passed.
 */
package com.ralviria.ksyrecordsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.cmcm.shorts.utils.DimenUtils;

import java.util.Random;

public class ParticleAnimator {

    private static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    private int gridSize = 0;

    /**
     * Seeded from the clock, so each animator gets a different layout.
     */
    private Random random = new Random(System.currentTimeMillis());

    Bitmap[] bitmaps;
    Matrix matrix;
    /**
     * Stored by reference; its width and height bound every random range, and each generator
     * returns early, leaving the particle unset, when either is zero or negative.
     */
    private Rect bounds;
    /**
     * initBitmap measures elapsed time from here against duration (4000 ms) to decide when
     * respawned particles stop.
     */
    long startTime = -1;
    private long duration = -1;
    /**
     * Read by GiftFallRunningParams.isFinished.
     */
    boolean finished = false;
    /**
     * Each generator scales this into a random speed range, for example 0.42 to 0.6 in initBitmap.
     */
    private float baseSpeed = 0.6f;
    //粒子动画模式: 1 initRising 2 initDiagonal 3 initBitmap
    int mode = 3;

    Particle[] particles;
    Paint paint;
    Canvas canvas;

    public ParticleAnimator(Rect rect, Bitmap[] bitmapArray) {
        this.matrix = new Matrix();
        this.bounds = rect;
        //4x4个粒子,格网化
        this.gridSize = 4;
        this.duration = 4000L;

        this.bitmaps = bitmapArray;
        // gridSize 4 gives 16 particles.
        this.particles = new Particle[this.gridSize * this.gridSize];

        initParticles();
    }

    private void initParticles() {
        int count = 0;

        for (int row = 0; row < this.gridSize; row++) {
            for (int col = 0; col < this.gridSize; col++) {
                // Codes run 1 to 16 in row-major order, matching the array index plus one.
                count++;
                Particle particle = new Particle();
                particle.code = count;
                switch (this.mode) {
                    case 1:
                        initRising(particle, true);
                        break;
                    case 2:
                        initDiagonal(particle, true);
                        break;
                    case 3:
                        initBitmap(particle, true);
                        break;
                    // Any other mode leaves the particle with field defaults and no path.
                    default:
                        break;
                }
                particles[(this.gridSize * row + col)] = particle;
            }
        }
    }

    /**
     * points[0] is the start of the path, and startTime -1 means the particle has not started
     * moving yet.
     */
    public class Particle {
        int code;
        int bitmapIndex;
        int alpha;// alpha<0 时粒子结束
        int secondAlpha;
        float angle;
        float scale;
        PointF[] points;
        float currentX;
        float currentY;
        float speed;
        long duration;
        long startTime;
        long delay = 0L; // 粒子动画开始延迟
    }

    /**
     * Builds a path down to the bottom edge. first=true starts anywhere with y below height-10,
     * otherwise on the top edge. The end and the three middle points drift up to 219 px left or
     * right of the start.
     */
    final void initRising(Particle particle, boolean first) {
        if (this.bounds.width() <= 0)
            return;
        if (this.bounds.height() <= 0)
            return;

        PointF[] points = new PointF[5];
        for (int i = 0; i < 5; i++) {
            points[i] = new PointF();
        }

        if (first) {
            points[0].x = this.random.nextInt(this.bounds.width());
            points[0].y = this.random.nextInt(this.bounds.height() - 10);
        } else {
            points[0].x = this.random.nextInt(this.bounds.width());
            points[0].y = 0;
        }

        // 第四个点
        int randomX = this.random.nextInt(2);
        if (randomX % 2 == 0) {
            randomX = 1;
        } else {
            randomX = -1;
        }
        points[4].x = points[0].x + randomX * this.random.nextInt(220);
        points[4].y = this.bounds.height();

        // 中间的点
        int height = (int) (points[4].y - points[0].y);
        // Each middle point sits in its own fifth of the span. Example: start y 100, height 1000,
        // span 900, so the y bands are 280-459, 460-639 and 640-819.
        for (int idx = 1; idx < 4; idx++) {
            randomX = this.random.nextInt(2);
            if (randomX % 2 == 0) {
                randomX = 1;
            } else {
                randomX = -1;
            }

            points[idx].x = points[0].x + randomX * this.random.nextInt(220);
            points[idx].y = points[0].y + idx * height * 1.0f / 5 + this.random.nextInt((int) (height * 1.0f / 5));
        }

        particle.points = points;
        // Speed is 0.3 to 0.6, so a 900 span at 0.45 lasts 2000.
        particle.speed = this.baseSpeed / 2 + this.baseSpeed / 2 * this.random.nextFloat();
        particle.duration = (long) (height * 1.0f / particle.speed);
        particle.startTime = -1;
        particle.currentX = (int) points[0].x;
        particle.currentY = (int) points[0].y;
        particle.bitmapIndex = 0;
        particle.alpha = 255;
        particle.scale = 3 + this.random.nextFloat() * 1.0f;

    }

    /**
     * Same five-point downward path as initRising, with the drift sized through DimenUtils.dpToPx.
     * first=true starts above the top edge, at y from -(height-1) to 0, which staggers the first
     * drop. Needs a non-empty bitmaps array, since the bitmap index uses nextInt(bitmaps.length).
     */
    final void initBitmap(Particle particle, boolean first) {

        if (this.bounds.width() <= 0)
            return;
        if (this.bounds.height() <= 0)
            return;
        // A respawn after the animator's duration marks the particle ended instead of giving it a
        // new path; first-time seeding skips this check.
        if (this.duration > 0 && !first)
            if (System.currentTimeMillis() - this.startTime >= this.duration) {
                particle.alpha = -1;
                return;
            }

        PointF[] points = new PointF[5];
        for (int i = 0; i < 5; i++) {
            points[i] = new PointF();
        }

        if (first) {
            points[0].x = this.random.nextInt(this.bounds.width());
            points[0].y = -this.random.nextInt(this.bounds.height());
        } else {
            points[0].x = this.random.nextInt(this.bounds.width());
            points[0].y = 0;
        }

        // 第四个点
        int randomX = this.random.nextInt(2);
        if (randomX % 2 == 0) {
            randomX = 1;
        } else {
            randomX = -1;
        }
        points[4].x = points[0].x + randomX * this.random.nextInt(DimenUtils.dpToPx(120.0f));
        points[4].y = this.bounds.height();

        // 中间的点
        int height = (int) (points[4].y - points[0].y);
        for (int idx = 1; idx < 4; idx++) {
            randomX = this.random.nextInt(2);
            if (randomX % 2 == 0) {
                randomX = 1;
            } else {
                randomX = -1;
            }
            points[idx].x = points[0].x + randomX * this.random.nextInt(DimenUtils.dpToPx(100.0f));
            points[idx].y = points[0].y + idx * height * 1.0f / 5 + this.random.nextInt((int) (1.0f * height / 5));
        }

        particle.points = points;
        // Speed is 0.42 to 0.6; a 1300 span at 0.5 gives duration 2600.
        particle.speed = this.baseSpeed * 0.7f + this.baseSpeed * 0.3f * this.random.nextFloat();
        particle.duration = (long) (height * 1.0f / particle.speed);
        particle.startTime = -1;
        particle.currentX = (int) points[0].x;
        particle.currentY = (int) points[0].y;
        particle.bitmapIndex = this.random.nextInt(this.bitmaps.length);
        particle.alpha = 255;
        particle.secondAlpha = 255;
        float scale = 0.2f;
        if (this.bitmaps[0] != null) {
            // Sizes the particle relative to bitmaps[0]'s width plus up to 0.3. For example, if
            // dpToPx(35) is 105 and the bitmap is 100 px wide, the scale is 1.05 to 1.35. When
            // bitmaps[0] is null the scale stays 0.2.
            float baseSize = DimenUtils.dpToPx(35.0f) * 1.0f / this.bitmaps[0].getWidth();
            scale = baseSize + this.random.nextFloat() * 0.3f;
        }
        particle.scale = scale;
    }

    /**
     * Builds a straight path toward the lower left using points 0 to 2, with point 1 at the
     * midpoint.
     */
    final void initDiagonal(Particle particle, boolean startFromEdge) {
        if (this.bounds.width() <= 0)
            return;
        if (this.bounds.height() <= 0)
            return;
        PointF[] points = new PointF[5];
        for (int i = 0; i < 5; i++) {
            points[i] = new PointF();
        }
        // Orientation 1 (from the top) has 1-in-3 odds; orientation 0 (from the right) has 2-in-3.
        int orientation = this.random.nextInt(3);
        if (orientation == 2) {
            orientation = 1;//从上边出发
        } else {
            orientation = 0;//从右边出发
        }
        long startDelay = 0;
        if (startFromEdge) {
            points[0].x = this.random.nextInt(this.bounds.width()) + 50;
            points[0].y = this.random.nextInt(this.bounds.height()) - 50;

            //得到斜率,确定屏幕边界点
            float k = (this.bounds.width() + this.bounds.width() * this.random.nextFloat()) * 1.0f / this.bounds.height();
            // points[0].y + points[0].x / k is where the line reaches x = 0. Example: width 500,
            // height 1000, k 0.8, start (400, 200) gives 700, under 1000, so the path exits left
            // at (-20, 725).
            if ((points[0].y + points[0].x / k) < this.bounds.height()) {
                points[2].x = -20;
                points[2].y = points[0].y + (points[0].x + 20) / k;  // 通过x确定y坐标
            } else {
                // 通过y确定x坐标
                points[2].y = this.bounds.height() + 20;
                // Otherwise it exits 20 below the bottom: start (400, 900) with k 0.8 gives x =
                // 400 - 0.8*220 = 224.
                points[2].x = points[0].x - k * (points[2].y - points[0].y);
            }

            particle.secondAlpha = this.random.nextInt(255);
            // Only this branch staggers particles, with a delay of 0 to 999 and a random
            // secondAlpha.
            startDelay = this.random.nextInt(1000);
        } else {
            if (orientation == 1) {
                // 从上边向左下的动画
                points[0].x = this.random.nextInt(this.bounds.width()) + 50;
                points[0].y = -20; //在上边界外20个单位
                points[2].x = -20;// 在左边界外20个单位
                points[2].y = (points[0].x + 20) * (this.bounds.height() * 1.0f / (this.bounds.width() + this.bounds.width() * this.random.nextFloat()));  // 通过x确定y坐标
            } else {
                // 从右边向左下的动画
                points[0].y = this.random.nextInt(this.bounds.height());
                points[0].x = this.bounds.width() + 20;
                points[2].y = this.bounds.height() + 20;
                float k = (this.bounds.width() + this.bounds.width() * this.random.nextFloat()) * 1.0f / this.bounds.height();
                points[2].x = points[0].x - k * (points[2].y - points[0].y);
            }
            particle.secondAlpha = 255;
        }

        particle.delay = startDelay;


        // Both extents are truncated to int, and the midpoint halves them with integer division,
        // so a width of 425 gives an offset of 212.
        int height = (int) (points[2].y - points[0].y);
        int width = (int) (points[0].x - points[2].x);

        points[1].x = points[0].x - width / 2;
        points[1].y = points[0].y + height / 2;

        particle.points = points;
        particle.speed = this.baseSpeed / 2 + this.baseSpeed / 2 * this.random.nextFloat();
        particle.duration = (long) (height * 1.0f / particle.speed);
        // Short paths are held to at least 1000 so they do not flash across.
        if (particle.duration < 1000) {
            particle.duration = 1000;
        }
        particle.startTime = -1;
        particle.currentX = (int) points[0].x;
        particle.currentY = (int) points[0].y;
        // Index 1 has 3-in-10 odds, otherwise index 0.
        particle.bitmapIndex = (this.random.nextInt(10) >= 7 ? 1 : 0);
        // Scale runs from 1/3 up to just under 7/3, and the angle is a whole degree from 0 to 359.
        particle.scale = 0.33333334F + this.random.nextFloat() * 2.0F;
        particle.angle = this.random.nextInt(360);
    }
}
