package com.ralviria.ksyrecordsdk;

public class ChestRunningParams extends BaseRunningParams {
    int maxCount = 5;
    // 激光有个展开的宽度
    float spread = 1.0f;
    // rotate 有效时,激光的角度
    float rotation = -1.0f;
    //激光停留的时间
    int interval = 1000;
    //有关激光参数 次数,次序
    int index = 0;
    LaserBean[] lasers;

    /** Dropping in, then open. */
    static final int STATE_DROPPING = 1000;
    static final int STATE_OPEN = 1001;
    private static int sNextId;

    int id;
    int state;
    int frameIndex;
    int frameCount;
    /** Alpha of the light rays, pulsing by alphaStep each frame. */
    int alpha;
    int alphaStep = 5;
    Ray[] rays;

    /** One light ray around the open chest. */
    static final class Ray {
        float angle;
        float length = 1.0f;
        float scaleFactor = 1.0f;
        int alpha;
    }

    ChestRunningParams(int type, int maxCount) {
        this.type = type;
        // The maxCount argument goes into maxSteps. The maxCount field keeps its default of 5.
        this.maxSteps = maxCount;
        this.duration = -1.0f;
        this.spread = 200.0f;
        this.rotation = -1.0f;
        // Twelve lasers, 30 degrees apart, cover the full circle: 0, 30, ..., 330.
        this.lasers = new LaserBean[12];
        for (int index = 0; index < lasers.length; index++) {
            LaserBean laser = new LaserBean();
            laser.active = 0;
            laser.scale = 1.0f;
            laser.angle = index * 30;
            laser.delay = 0;
            lasers[index] = laser;
        }
    }

    /**
     * Ready to drop: a new id, the drop lasting 800 ms, the first frame, twelve rays 30 degrees
     * apart.
     */
    final void init() {
        id = ++sNextId;
        startTime = -1;
        duration = 800.0f;
        state = STATE_DROPPING;
        frameIndex = 0;
        frameCount = maxSteps;
        alpha = 0;
        alphaStep = 5;
        rays = new Ray[12];
        for (int i = 0; i < rays.length; i++) {
            rays[i] = new Ray();
            rays[i].angle = i * 30;
        }
    }

    /**
     * Dropping while the drop's progress is at most 1, open after.
     */
    static int getState(float percent) {
        return percent <= 1.0f ? STATE_DROPPING : STATE_OPEN;
    }

    @Override
    public final boolean isFinished() {
        // Always false. This never ends on its own.
        return false;
    }

    /**
     * @param spread 0~1 打开过程 1~2收缩过程
     * @return 1000 打开 1001 收缩
     */
    public static int getLaserType(float spread) {
        // A spread of exactly 1 still counts as opening.
        return spread <= 1 ? 1000 : 1001;
    }
}
