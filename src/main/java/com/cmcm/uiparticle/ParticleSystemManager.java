/*
 * Process-wide singleton that holds groups of particle systems and drives them by time. sendUpdate
 * packs a time and a direction into a message; handleMessage unpacks it on the handler's thread
 * and calls dispatchUpdate. In live mode that replays only the last group; otherwise every system
 * is either replayed through reActivate/reUpdate or advanced through update, depending on its
 * finished state and time window. Public methods lock the manager itself, while queuesById is
 * locked separately together with the timer tasks and destroy.
 */
package com.cmcm.uiparticle;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.cmcm.uiparticle.model.Particle;
import com.ralviria.recordlib.service.model.base.MediaSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleSystemManager implements Handler.Callback {

    private static final String TAG = "ParticleSystemManager";

    private static ParticleSystemManager instance;
    /**
     * Active-particle queues keyed by each system's hashCode; entries are added by
     * ParticleSystemTimerTask and removed by ParticleSystem.destroy.
     */
    public final SparseArray<ConcurrentLinkedQueue<Particle>> queuesById;
    /**
     * Most-recently-added group last; live mode, popSystem and refreshLastGroup act only on that
     * last group.
     */
    public volatile List<Vector<ParticleSystem>> systemGroups;
    private ArrayList<MediaSection> sections;
    private boolean liveMode;
    /**
     * Speed factor for the current recorded section, passed to emitting systems before each
     * update.
     */
    public volatile float speedRatio;
    private volatile long videoDuration;
    /**
     * No method here creates the handler or the thread; sendUpdate does nothing while handler is
     * null.
     */
    public Handler handler;
    public HandlerThread handlerThread;

    private ParticleSystemManager() {
        queuesById = new SparseArray<>();
        systemGroups = new ArrayList<>();
        speedRatio = 1;
        liveMode = false;
    }

    /**
     * Creates the manager lazily; release sets it back to null, so the next call builds a fresh
     * one.
     */
    public static ParticleSystemManager getInstance() {
        if (instance == null) {
            synchronized (ParticleSystemManager.class) {
                if (instance == null) {
                    instance = new ParticleSystemManager();
                }
            }
        }
        return instance;
    }

    public final synchronized void addGroup(Vector<ParticleSystem> group) {
        systemGroups.add(group);
    }

    /**
     * Destroys the group's systems only if the group was still registered.
     */
    private synchronized void removeGroup(Vector<ParticleSystem> group) {
        if(systemGroups.contains(group)){
            systemGroups.remove(group);
            for (int i = 0 ; i < group.size() ; i++ ){
                group.get(i).destroy();
            }
        }
    }

    /**
     * Removes the last group, destroys all of its systems and returns the first one, already
     * destroyed, or null when there is none.
     */
    public final synchronized ParticleSystem popSystem() {
        ParticleSystem ps = null;
        if(systemGroups.size() > 0){
            Vector<ParticleSystem> group = systemGroups.remove(systemGroups.size() - 1);

            if(group.size() > 0){
                for (int i = 0 ; i < group.size() ; i++ ){
                    group.get(i).destroy();
                }
                ps = group.get(0);
            }
        }
        return ps;
    }

    public final synchronized Vector<ParticleSystem> getLastGroup() {
        Vector<ParticleSystem> psVector = null;
        if(systemGroups.size() > 0){
            psVector = systemGroups.get(systemGroups.size() - 1);
        }
        return psVector;
    }

    /**
     * Drops pending messages, stops the looper after queued work and destroys every system; the
     * singleton is reset only when groups existed.
     */
    public final synchronized void release() {
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if(handlerThread != null){
            handlerThread.getLooper().quitSafely();
            handlerThread = null;
        }

        if(systemGroups.size() != 0){
            for (Vector<ParticleSystem> psVector : systemGroups) {
                for (int i = 0 ; i < psVector.size() ;i++){
                    psVector.get(i).destroy();
                }
            }
            systemGroups.clear();

            instance = null;
        }
    }

    /**
     * Forces every system to rebuild its active set on its next replay.
     */
    public final synchronized void markAllDirty() {
        if(systemGroups.size() != 0){
            for (Vector<ParticleSystem> psVector : systemGroups) {
                for (int i = 0 ; i < psVector.size() ;i++){
                    psVector.get(i).dirty = true;
                }
            }
        }
    }

    /**
     * Messages use what == 0 and carry a Bundle; nothing is sent when there are no groups or no
     * handler.
     */
    public final synchronized  void sendUpdate(long millis , boolean isReverse) {
        if(systemGroups.size() != 0 && handler != null){
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putLong("millis", millis);
            data.putBoolean("isReverse", isReverse);
            message.what = 0;
            message.obj = data;
            handler.sendMessage(message);
        }
    }

    // handler 用的是callback的形式   继承的Handler.Callback
    private synchronized void dispatchUpdate(long millis , boolean isReverse) {
         
        // Live mode always takes the replay path and only for the last group.
        if(liveMode){
            Vector<ParticleSystem> psVector = getLastGroup();
            if(psVector != null && psVector.size() > 0){
                for (int j = 0; j < psVector.size(); j++) {
                    ParticleSystem ps = psVector.get(j);
                    if (ps.needsReactivate()) {
                        ps.reActivate(millis, isReverse);
                    }
                    ps.reUpdate(millis, isReverse);
                }
            }
        } else {
            // Finds the first section whose cumulative end, converted from nanoseconds to ms,
            // reaches the time. Example: speed 2 gives a ratio of 0.5, and speed 0.5 gives 2,
            // which is capped to 1. In reverse, the previous ratio is kept.
            if (sections != null && sections.size() > 0 && !isReverse){
                long t = 0;
                for (int j = 0; j < sections.size(); j++) {
                    t += sections.get(j).getDurationNanoSec();
                    if (t / 1000 /1000 >= millis){
                        speedRatio = 1.0f / sections.get(j).getRecConfig().getRecRate().speed;
                        speedRatio = speedRatio > 1 ? 1 : speedRatio;
                        break;
                    }
                }
            }
            long startTime = System.nanoTime();
            int particles = 0;
            int activeParticles = 0;
            for (Vector<ParticleSystem> psVector : systemGroups) {
                for (int j = 0; j < psVector.size(); j++) {
                    ParticleSystem ps = psVector.get(j);
                    ps.videoDuration = videoDuration;
                    // Mirrored the same way the systems do it internally, so the window check uses
                    // the system's own time base.
                    long psMillis = isReverse ? ps.videoDuration - millis : millis;
                    // A finished system with particles, whose time is inside [startTime, endTime),
                    // is replayed instead of emitting.
                    final boolean needReUpdate = psMillis >= ps.startTime && psMillis < ps.endTime && ps.allParticles != null && ps.allParticles.size() > 0 && ps.finished;
                    // On the boundary frame (0 going forward, videoDuration in reverse) outside
                    // replay, the system is marked dirty so its next replay rebuilds.
                    if(!needReUpdate && psMillis == ps.videoDuration && isReverse){
                        ps.dirty = true;
                    } else if (!needReUpdate && psMillis == 0 && !isReverse){
                        ps.dirty = true;
                    }
                    if (needReUpdate) {
                        if (ps.needsReactivate()) {
                            ps.reActivate(millis, isReverse);
                        }
                        ps.reUpdate(millis, isReverse);
                    } else {
                        ps.speedRatio = speedRatio;
                        ps.update(millis, isReverse);
                    }
                    particles += ps.getParticleCount();
                    activeParticles += ps.activeParticles.size();
                }
            }
            long endTime = System.nanoTime() - startTime;

        }
    }

    /**
     * Applies only to systems that began before the given duration and have no stop time yet;
     * startEmitting also caps their emission.
     */
    public final synchronized void setStopTime(long duration) {
        if(systemGroups.size() != 0){
            for (Vector<ParticleSystem> psVector : systemGroups) {
                for (int i = 0 ; i < psVector.size() ;i++){
                    ParticleSystem ps = psVector.get(i);
                    if(duration > ps.startTime && ps.stopTime == Integer.MAX_VALUE){
                        ps.stopTime = duration;
                        ps.startEmitting();
                    }
                }
            }
        }
    }

    public final synchronized void setVideoDuration(long duration) {
        this.videoDuration = duration;
        if(systemGroups.size() != 0){
            for (Vector<ParticleSystem> psVector : systemGroups) {
                for (int i = 0 ; i < psVector.size() ;i++){
                    ParticleSystem ps = psVector.get(i);
                    ps.videoDuration = videoDuration;
                }
            }
        }
    }

    /**
     * Empties only the active sets; allParticles is kept so replay can restore them.
     */
    public final synchronized void clearParticles() {
        if(systemGroups.size() != 0){
            for (Vector<ParticleSystem> psVector : systemGroups) {
                for (int i = 0 ; i < psVector.size() ;i++){
                    ParticleSystem ps = psVector.get(i);
                    if(!ps.activeParticles.isEmpty()){
                        ps.activeParticles.clear();
                    }
                }
            }
        }
    }

    /**
     * Each system's frozen flag follows live mode, which keeps dead particles on screen during
     * replay.
     */
    public final synchronized void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
        if(systemGroups.size() == 0){
            return;
        }
        for (Vector<ParticleSystem> psVector : systemGroups) {
            for (int i = 0 ; i < psVector.size() ;i++){
                //true 才会走到 if (frozen && activeParticles.size() <= allParticles.size())
                psVector.get(i).frozen = liveMode;
            }
        }
    }

    /**
     * Marks every system finished, so systems inside their window switch to replay on the next
     * dispatch.
     */
    public final synchronized void finishAll() {
        if(systemGroups.size() != 0){
            for (Vector<ParticleSystem> psVector : systemGroups) {
                for (int i = 0 ; i < psVector.size() ;i++){
                    psVector.get(i).finished = true;
                }
            }
        }
    }

    /**
     * Caps emission on the last group and removes and destroys it when none of its systems has
     * emitted a particle.
     */
    public final void refreshLastGroup() {
        if(systemGroups.size() == 0){
            return;
        }
        Vector<ParticleSystem> psVector;
        if ((psVector = getLastGroup()) != null){
            if(psVector.size() == 0){
                return;
            }
            int count = 0;
            for (int i = 0; i < psVector.size(); i++) {
                psVector.get(i).startEmitting();
                count += psVector.get(i).getParticleCount();
            }
            if(count == 0){
                removeGroup(psVector);
            }
        }
    }


    /**
     * Returning false lets the Handler's own handleMessage run after this callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            Bundle data = (Bundle) msg.obj;
            long millis = data.getLong("millis", 0);
            boolean isReverse = data.getBoolean("isReverse" , false);
            dispatchUpdate( millis , isReverse);
        }
        return false;
    }

    /**
     *   消息回调
     */
    public interface PSMCallback {
        void onParticle(Particle particle);
    }
}
