/*
 * Emits particles over time and holds the set that should be drawn at a given timestamp. update is
 * the forward path: it creates new particles while the emission budget allows and places each one
 * by the emitter shape. It appends them to allParticles and activeParticles, then advances the
 * active ones and drops the dead. needsReactivate, reActivate and reUpdate serve replay: they
 * rebuild activeParticles from allParticles by a binary search on start time and advance them
 * without creating new particles. Timing and mode flags are written both here and by
 * ParticleSystemManager, and originX/originY are static, so every system shares one emitter
 * origin.
 */
package com.cmcm.uiparticle;

import com.cmcm.uiparticle.initializers.ParticleInitializer;
import com.cmcm.uiparticle.model.Particle;
import com.cmcm.uiparticle.model.ParticleBitmap;
import com.cmcm.uiparticle.model.ParticleSystemBean;
import com.cmcm.uiparticle.modifiers.ParticleModifier;
import com.ralviria.recordlib.service.model.processor.GLRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleSystem {

    private static final String TAG = "ParticleSystem";

    /*
     *   粒子系统的配置Bean
     */
    public ParticleSystemBean config;

    /*
     *   当前所用资源图片
     */
    public List<ParticleBitmap> bitmaps;

    /*
     *   所有粒子
     */
    public ArrayList<Particle> allParticles;

    /*
     *   粒子渲染器
     */
    public GLRenderer renderer;

    /*
     *   当前时刻激活的粒子
     *   会随着时间更新
     *
     *   ConcurrentLinkedQueue是非阻塞线程安全队列
     */
    ConcurrentLinkedQueue<Particle> activeParticles;

    /*
     *   粒子密度比例系数
     */
    public float density;
    /*
     *   宽、高
     */
    public int width, height;
    /*
     *   减小倍数
     */
    public volatile float speedRatio;

    public int[] colors;

    /**
     * Offset added to a particle's start time to compute endTime, and subtracted from the query
     * time in reActivate so particles started up to this long ago are brought back.
     */
    public int delayMillis;

    /**
     * startTime is the start time of the first emitted particle, set only while it is still 0;
     * endTime is recomputed for each later particle and bounds the window in which the manager
     * replays instead of emitting.
     */
    public volatile long startTime, endTime;
    /**
     * Integer.MAX_VALUE means no stop time; setStopTime replaces it only while it still holds that
     * value.
     */
    volatile long stopTime;

    public float velocity;

    /**
     *   粒子view
     */
    public ParticleView view;

    /**
     * Emission rate: update lets activatedCount grow to particlesPerMillis * (time - startTime);
     * ParticleSystemTimerTask sets it to 0.001.
     */
    volatile float particlesPerMillis;

    /**
     * Cancelled by destroy.
     */
    public final Timer timer;
    /**
     *   发送粒子的时间
     *   单位： 毫秒
     *   例如：
     *   无限模式： emittingTime = -1;
     *   指定持续时间： emittingTime = 100 * 1000;
     */
    public volatile long emittingTime;
    /**
     *   当前毫秒
     */
    private long currentMillis;
    /**
     *   最新毫秒
     */
    private long latestTime;

    /**
     * 已激活的粒子数量
     */
    int activatedCount;

    private Random random;
    /**
     * Each initializer runs in list order on every new particle before it is positioned.
     */
    private List<ParticleInitializer> initializers;
    /**
     * This same list object is handed to every particle, so modifiers added later reach particles
     * already emitted.
     */
    private List<ParticleModifier> modifiers;

    /*
     录制是否结束
     */
    volatile boolean finished;

    /**
     * Used to mirror timestamps in reverse playback (millis becomes videoDuration - millis) and to
     * cap endTime when no stop time is set.
     */
    long videoDuration;
    /**
     *   当前是否需要重新初始化所有粒子
     */
    volatile boolean dirty;
    /**
     frozen时不做粒子消亡
     */
    volatile boolean frozen;

    public volatile boolean enabled = true;

    /**
     * Needs a non-null config and a non-empty bitmap list, or it throws a RuntimeException; it
     * starts dirty so the first replay rebuilds the active set.
     */
    public ParticleSystem(ParticleSystemBean psb , List<ParticleBitmap> bitmaps) {
        if (psb == null || bitmaps == null || bitmaps.size() == 0){
            throw new RuntimeException("ParticleSystem(ParticleSystemBean psb ):  psb is null");
        }

        this.config = psb;
        this.bitmaps = bitmaps;

        random = new Random();
        speedRatio = 1;
        latestTime = 0;
        startTime = 0;
        stopTime = Integer.MAX_VALUE;
        activeParticles = new ConcurrentLinkedQueue<>();
        dirty = true;
        finished = false;
        frozen = false;
        modifiers = new ArrayList<>();
        initializers = new ArrayList<>();
        allParticles = new ArrayList<>();
        timer = new Timer();
    }

    public final int getParticleCount() {
        if(allParticles == null){
            return 0;
        }
        return allParticles.size();
    }


    /**
     * Scratch bounds of the emitter area, rewritten for each new particle.
     */
    private float minX , maxX , minY , maxY ;

    /**
     * Emits due particles at the given time, then advances and prunes the active set; once
     * finished, it only clears the active set when the time leaves [startTime, endTime].
     */
    final void update(long millis , boolean isReverse) {
        if(isReverse){
            // Reverse playback is turned into a forward time by mirroring it against
            // videoDuration.
            millis = videoDuration - millis;
        }

        // latestTime is a high-water mark; any later call with an earlier time sets finished,
        // which stops all further emission, and nothing in this class clears it again.
        latestTime = millis > latestTime ? millis : latestTime;

        if(millis < latestTime && !finished){
            finished = true;
        }

        // When the time is not past startTime, a view exists and particles are still active, the
        // active set is simply emptied.
        if (millis > startTime || activeParticles.isEmpty() || view == null) {
            if(!finished) {
                /*
                  开始分批加载粒子到渲染队列
                 */
                currentMillis = millis;
                long start = currentMillis;
                // Emission needs emittingTime to be -1 (unbounded) or a later time, so the default
                // 0 emits nothing. Example with a rate of 0.001: the first call at 1000 ms sees 0
                // < 0.001 * (1000 - 0) and emits one particle, which moves startTime to 1000. The
                // budget then becomes 0, so the loop stops.
                while (((emittingTime > 0 && start < emittingTime) || emittingTime == -1)
                //  particlesPerMillis 在ParticleSystemTimerTask里面默认
                //  初始化为 1/1000 的比例
                        && activatedCount < particlesPerMillis * (start - startTime) ) {

                    Particle particle = new Particle(view.getContext().getApplicationContext());
                    // Speed factor taken from the manager's current section speed ratio.
                    particle.timeScale = speedRatio;

                    for (int i = 0 ; i < initializers.size(); i++) {
                        initializers.get(i).initialize(particle, random);
                    }

                    particle.renderer = renderer;
                    // The system's width and height travel in groupId and repeatCount;
                    // mapSurfaceRect receives them below.
                    particle.groupId = width;
                    particle.repeatCount = height;
                    float[] currentPoints = new float[]{0, 0, 0};

                    // A shape that matches no case leaves the particle at (0, 0).
                    switch (config.emitter.shape) {
                        case "point":
                            // The min and max values are equal, so each random term is multiplied
                            // by zero and the particle sits exactly on the shared origin.
                            minX = maxX = originX;
                            minY = maxY = originY;
                            if (minX < maxX)
                                currentPoints[0] = minX + (maxX - minX) * random.nextFloat();
                            else
                                currentPoints[0] = maxX + (minX - maxX) * random.nextFloat();

                            if (minY < maxY)
                                currentPoints[1] = minY + (maxY - minY) * random.nextFloat();
                            else
                                currentPoints[1] = maxY + (minY - maxY) * random.nextFloat();

                            break;
                        // params[0] is the line angle in degrees; params[1] == 1 stretches the
                        // line across the whole view.
                        case "line":
                            float currAngle = 0;//直线角度
                            List<Float> angleList = config.emitter.params;
                            if (angleList != null && config.emitter.params.size() != 0) {
                                currAngle = config.emitter.params.get(0);
                            }
                            double angle = currAngle * Math.PI / 180;
                            float maxRange;

                            // The line spans the height when its slope is steeper than the view's
                            // diagonal, otherwise the width. Example: in a 1080x1920 view at 60
                            // degrees, tan is about 1.732, below 1920/1080 ≈ 1.778, so the span is
                            // 1080 and originX is recentred to 540. Note that this writes the
                            // shared static origin.
                            if (config.emitter.params != null && config.emitter.params.size() > 1 && config.emitter.params.get(1) == 1) {
                                double tan = Math.abs(Math.tan(angle));
                                if (tan > height * 1.0f / width) {
                                    maxRange = height;
                                    originY = height / 2.0f;
                                } else {
                                    maxRange = width;
                                    originX = width / 2.0f;
                                }
                                // The span is written back to config.emitter.size divided by
                                // density, so later reads of size give the same length.
                                config.emitter.size = (int) (maxRange / density);
                            } else {
                                //真实长度
                                maxRange = config.emitter.size * density;
                            }
                            // The segment's end points are centred on the origin and truncated to
                            // whole pixels.
                            minX = (int) (originX - maxRange * Math.cos(angle)/2);
                            maxX = (int) (originX + maxRange * Math.cos(angle)/2);
                            minY = (int) (originY - maxRange * Math.sin(angle)/2);
                            maxY = (int) (originY + maxRange * Math.sin(angle)/2);

                            // Swapping keeps min <= max, which randomFloat requires, since it
                            // throws when min > max.
                            if (minX > maxX) {
                                float t = maxX;
                                maxX = minX;
                                minX = t;
                            }
                            if (minY > maxY) {
                                float t = maxY;
                                maxY = minY;
                                minY = t;
                            }

                            if(minX == maxX){
                                currentPoints[0] = minX;
                            } else {
                                currentPoints[0] = ParticleUtils.randomFloat(minX , maxX);
                            }

                            // A vertical line gets a random y. Otherwise y follows the slope from
                            // the x chosen above, so y shrinks as x grows for a positive angle.
                            // Example at 45 degrees with x in [0,100] and y in [0,100]: x = 30
                            // gives y = 100 - 30 = 70.
                            if (Math.abs(Math.sin(angle)) == 1) {
                                currentPoints[1] = ParticleUtils.randomFloat(minY , maxY);
                            } else {
                                double slope = Math.tan(angle);
                                currentPoints[1] = (float) ((slope >= 0 ? maxY : minY) - slope * (currentPoints[0] - minX));
                            }
                            break;
                        case "sphere":
                            // Latitude and longitude are read from the particle after the
                            // initializers have run.
                            float latitude = particle.latitude;
                            float longitude = particle.longitude;

//                            平面
                            if(config.emitter.mode.equals("surface")){
                                // Surface mode places the particle on a circle of radius size *
                                // density; volume mode picks a random radius up to that. Any other
                                // mode leaves (0, 0). Subtracting from originY makes a positive
                                // latitude point up the screen.
                                maxRange = config.emitter.size * density;
                                currentPoints[0] = (float) (maxRange * Math.sin(Math.toRadians(longitude)) * Math.cos(Math.toRadians(latitude))) + originX;
                                currentPoints[1] = originY - (float) (Math.sin(Math.toRadians(latitude)) * maxRange);
                            } else if (config.emitter.mode.equals("volume")){
//                            空间
                                maxRange = ParticleUtils.randomFloat(0 , config.emitter.size * density);
                                currentPoints[0] = (float) (maxRange * Math.sin(Math.toRadians(longitude)) * Math.cos(Math.toRadians(latitude))) + originX;
                                currentPoints[1] = originY - (float) (Math.sin(Math.toRadians(latitude)) * maxRange);
                            }
                            break;
                    }

                    particle.originX = currentPoints[0];
                    particle.originY = currentPoints[1];
                    particle.currentX = particle.originX;
                    particle.currentY = particle.originY;
                    // Bounding box is used for rendering
                    particle.bounds.left = particle.originX - particle.bitmapWidth / 2.0f;
                    particle.bounds.right = particle.bounds.left + particle.bitmapWidth;
                    particle.bounds.top = particle.originY - particle.bitmapHeight / 2.0f;
                    particle.bounds.bottom = particle.bounds.top + particle.bitmapHeight;

                    // Without a renderer the bounds stay in view coordinates.
                    if (particle.renderer != null){
                        // 变换坐标系
                        particle.renderer.mapSurfaceRect(particle.groupId, particle.repeatCount, particle.bounds);
                    }

                    particle.endMarker = config.endMarker;
                    particle.startTime = start;
                    particle.modifiers = modifiers;

                    /*
                     在update里面 添加到 activeParticles里面
                     */
                    activeParticles.add(particle);
                    // Particles are appended in emission order with non-decreasing start times;
                    // reActivate's binary search relies on this order.
                    allParticles.add(particle);

                    activatedCount++;

                    // Example for endTime with no stop time: start 2000, delayMillis 3000 and
                    // videoDuration 4000 give 5000 > 4000, so endTime is 4000.
                    if (startTime == 0) {
                        startTime = start;
                    } else {
                        //  当前粒子的开始时间和生存时间 是否超过了stopTime
                        endTime = start + delayMillis  > stopTime ? stopTime : ( stopTime == Integer.MAX_VALUE && ( start + delayMillis > videoDuration ) ? videoDuration : ( start + delayMillis ));
                    }
                }

                // ConcurrentLinkedQueue's iterator tolerates removal while iterating, so dead
                // particles can be dropped in place.
                for (Particle particle : activeParticles) {
                    if (particle.updateState(start, false) == Particle.State.STATE_DEAD){
                        activeParticles.remove(particle);
                    }
                }

                // Reaching stopTime ends emission for good.
                if ( (activeParticles.isEmpty() && emittingTime > 0 && finished ) || start >= stopTime){
                    finished = true;
                }

            } else {
                // After finishing, the active set is kept only while the time stays inside the
                // emitted window.
                if(millis > endTime || millis < startTime){
                    activeParticles.clear();
                }
            }
        } else {
            activeParticles.clear();
        }
    }

    /**
     * While frozen, this holds whenever the active set is no larger than allParticles, so a frozen
     * system rebuilds on each dispatch; otherwise the dirty flag decides.
     */
    final boolean needsReactivate() {
        if (frozen && activeParticles.size() <= allParticles.size()) {
            return true;
        }
        return dirty;
    }
    /**
     * Rebuilds activeParticles for a replay time and clears dirty on success.
     */
    final void reActivate(long millis , boolean isReverse) {
        if(isReverse){
            millis = videoDuration - millis;
        }
        //先清空，再重新添加
        activeParticles.clear();

        // A frozen system shows every particle it has ever emitted.
        if (frozen) {
            activeParticles.addAll(allParticles);
            dirty = false;
            return;
        }

        // At or before the first emission, or in reverse, every particle is a candidate and
        // updateState sorts out visibility.
        if(millis <= startTime || isReverse){
            activeParticles.addAll(allParticles);
        } else {
            // Example: at 5000 ms with delayMillis 3000, the search starts from particles whose
            // start time is nearest 2000; a negative result is clamped to 0.
            millis = millis - delayMillis > 0 ? millis - delayMillis : 0;
            int startIndex = ParticleUtils.binarySearchIndex(allParticles, millis);
            // An empty list gives -1, which returns early with dirty still set, so the next
            // dispatch retries.
            if (startIndex < 0)
                return;

            List<Particle> subList = allParticles.subList(startIndex , allParticles.size());
            if(subList.size() == 0){
                return;
            }
            activeParticles.addAll(subList);
        }

        dirty = false;
    }

    /**
     * Replay step: advances the active particles to the time, passing the direction through, and
     * removes dead ones unless frozen.
     */
    final void reUpdate(long millis , boolean isReverse) {
        if(isReverse){
            millis = videoDuration - millis;
        }

        for (Particle particle : activeParticles) {
            if (particle.updateState(millis , isReverse) == Particle.State.STATE_DEAD) {
                if(!frozen) {
                    activeParticles.remove(particle);
                }
            }
        }
    }

    /**
     * Caps an unset or unbounded emission at the current time, so update's check start <
     * emittingTime stops new particles from then on.
     */
    final void startEmitting() {
        if (emittingTime <= 0) {
            emittingTime = currentMillis;
        }
    }

    public final void addInitializer(ParticleInitializer initializer) {
        initializers.add(initializer);
    }

    public final void addModifier(ParticleModifier modifier) {
        modifiers.add(modifier);
    }

    /**
     * Static fields, so setOrigin moves the emitter for every system at once.
     */
    public static volatile float originX;
    public static volatile float originY;
    public static void setOrigin(float x , float y){
        originX = x;
        originY = y;
    }

    /**
     * Cancels the timer and removes the queue that ParticleSystemTimerTask registered under this
     * hashCode. It locks queuesById as the task does, then drops all particles.
     */
    public final void destroy() {
        timer.cancel();
        ParticleSystemManager manager = ParticleSystemManager.getInstance();
        int hashCode = hashCode();
        synchronized (manager.queuesById) {
            manager.queuesById.remove(hashCode);
        }
        activeParticles.clear();
        if(allParticles != null){
            allParticles.clear();
        }
    }
}
