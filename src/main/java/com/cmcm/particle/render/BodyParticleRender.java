package com.cmcm.particle.render;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.cmcm.particle.Geometry;
import com.cmcm.particle.ParticlesRenderer;
import com.cmcm.particle.TextureHelper;
import com.cmcm.particle.opengl.MapUtils;
import com.cmcm.shorts.R;

import java.util.concurrent.LinkedBlockingDeque;

public class BodyParticleRender extends BaseBodyParticleRender {
    private static final String TAG = "BodyParticleRender";
    public static final long FPS_DISTANCE_TIME = 60;
    private Context mContext;
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * (-100, -100) marks a missing shoulder, so a real point at exactly that value is treated as
     * absent.
     */
    private PointF mLastPointL = new PointF(-100, -100);
    private PointF mLastPointR = new PointF(-100, -100);
    private LinkedBlockingDeque<Geometry.Point> mPointsL = new LinkedBlockingDeque<>();
    private LinkedBlockingDeque<Geometry.Point> mPointsR = new LinkedBlockingDeque<>();
    private ParticlesRenderer particlesRenderer;

    public BodyParticleRender(Context context) {
        mContext = context;
    }

    @Override
    public void onRenderParticle(int pFrameWidth, int pFrameHeight) {
        mFrameWidth = pFrameWidth;
        mFrameHeight = pFrameHeight;
        renderParticle();
    }

    @Override
    public void release() {
        if (particlesRenderer != null) {
            particlesRenderer.release();
            particlesRenderer = null;
        }
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = 0;
        }
    }

    @Override
    public void mapPoint(Float leftShoudlerX, Float leftShoudlerY,
                         Float rightShoudlerX, Float rightShoudlerY) {
        mapPoint(new PointF(leftShoudlerX, leftShoudlerY),
                new PointF(rightShoudlerX, rightShoudlerY));
    }

    private void mapPoint(PointF pfl, PointF pfr) {
        // All four coordinates at -100 means nobody is in frame: both trails are emptied and the
        // last points keep their old values.
        if (pfl.x == -100 && pfl.y == -100
                && pfr.x == -100 && pfr.y == -100) {
            // 无人的情况下，清空集合
            while (mPointsL.size() > 0) {
                mPointsL.removeFirst();
            }
            while (mPointsR.size() > 0) {
                mPointsR.removeFirst();
            }
        } else {
            // Trim each trail to its two newest points before adding, so old points do not pile up
            // between renders.
            if (mPointsL.size() > 2) {
                while (mPointsL.size() > 2) {
                    mPointsL.removeFirst();
                }
            }
            if (mPointsR.size() > 2) {
                while (mPointsR.size() > 2) {
                    mPointsR.removeFirst();
                }
            }
            // Filler points are added only when both the previous and the current sample exist.
            if (mLastPointL.x != -100 && mLastPointL.y != -100
                    && pfl.x != -100 && pfl.y != -100) {
                addPoints(pfl, mLastPointL, mPointsL);
            }
            if (mLastPointR.x != -100 && mLastPointR.y != -100
                    && pfr.x != -100 && pfr.y != -100) {
                addPoints(pfr, mLastPointR, mPointsR);
            }
            if (pfl.x != -100 && pfl.y != -100) {
                PointF pfl_temp = mapPoint(pfl);
                mPointsL.add(new Geometry.Point(pfl_temp.x, pfl_temp.y, 0f));
            }
            if (pfr.x != -100 && pfr.y != -100) {
                PointF pfr_temp = mapPoint(pfr);
                mPointsR.add(new Geometry.Point(pfr_temp.x, pfr_temp.y, 0f));
            }
            // Last points keep raw, unmapped coordinates, including -100 for a missing shoulder,
            // so the next frame skips filling for that side.
            mLastPointL.x = pfl.x;
            mLastPointL.y = pfl.y;

            mLastPointR.x = pfr.x;
            mLastPointR.y = pfr.y;
        }
    }

    private void addPoints(PointF current, PointF last, LinkedBlockingDeque<Geometry.Point> points) {
        double dis = Math.sqrt((current.x - last.x) * (current.x - last.x)
                + (current.y - last.y) * (current.y - last.y));
        // Moves under 10 or over 120 units add no filler points.
        if (dis < 10) {
            return;
        } else if (dis > 120) {
            return;
        } else {
            // One filler per 40 units, e.g. dis 100 gives count 2, at last and last plus half the
            // move; the caller adds current itself.
            int count = (int) (dis / (80f / 2));
            double xdis = current.x - last.x;
            double ydis = current.y - last.y;
            for (int i = 0; i < count; i++) {
                PointF newPoint = new PointF();
                newPoint.x = (float) (last.x + ((xdis * i) / count));
                newPoint.y = (float) (last.y + ((ydis * i) / count));
                newPoint = mapPoint(newPoint);
                addPoints(newPoint, points);
            }
        }
    }

    private void addPoints(PointF pfl_temp, LinkedBlockingDeque<Geometry.Point> points) {
        points.add(new Geometry.Point(pfl_temp.x, pfl_temp.y, 0f));
    }

    /**
     * Maps with the frame size from the latest onRenderParticle call.
     */
    private PointF mapPoint(PointF p) {
        return MapUtils.mapOriPoint(mFrameWidth, mFrameHeight, p);
    }

    private void renderParticle() {
        // The renderer and texture are created lazily on the first frame that has points, so
        // nothing is loaded while nobody is detected.
        if (mPointsL.size() == 0 && mPointsR.size() == 0) {
            return;
        }
        if (particlesRenderer == null) {
            particlesRenderer = new ParticlesRenderer(mContext);
            particlesRenderer.prepareParticle();
            if (mPendingColor != null) {
                particlesRenderer.setColor(mPendingColor, mPendingAlpha);
            }
            texture = TextureHelper.loadTexture(mContext, R.drawable.particle_star_white0);
        }

        particlesRenderer.updatePosition(mPointsL, mPointsR);
        particlesRenderer.onDrawFrame(null, texture);
    }

    int texture;
    private Geometry.Vector mPendingColor;
    private float mPendingAlpha;

    @Override
    public void setParticleColor(float r, float g, float b, float a) {
        mPendingColor = new Geometry.Vector(r, g, b);
        mPendingAlpha = a;
        if (particlesRenderer != null) {
            particlesRenderer.setColor(mPendingColor, a);
        }
    }
}
