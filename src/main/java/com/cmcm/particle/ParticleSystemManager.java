/*
 * Coordinates every particle system of a recording. Groups of systems are kept in an ordered list
 * with the newest last, and most setters pass a value to each system in each group while holding
 * the instance lock. dispatchCompute posts a frame time and direction to a worker HandlerThread
 * created by onStart, and handleMessage runs compute on that thread, so nothing is computed until
 * onStart has been called. compute either replays only the newest group during rollback, or picks
 * an emit ratio from the media section covering that time and advances every system. Separately,
 * dispatchRender walks particle queues registered by key and hands each live particle that has a
 * named bitmap to a callback for drawing.
 */
package com.cmcm.particle;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cmcm.particle.model.Particle;
import com.cmcm.particle.model.ParticleBitmap;
import com.ralviria.recordlib.service.model.base.MediaSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleSystemManager implements Handler.Callback {
  private static final String tag = ParticleSystemManager.class.getSimpleName();
  private static final String KEY_TIME = "millis";
  private static final String KEY_REVERSE = "isReverse";
  private static final int WHAT_DISPATCH_COMPUTE = 0;
  private static ParticleSystemManager mInstance;
  /**
   * Particle queues registered per key. They are guarded by locking the array itself rather than
   * the instance, and dispatchRender holds that lock while it draws.
   */
  private final SparseArray<ConcurrentLinkedQueue<Particle>> mParticleArray = new SparseArray<>();
  /**
   * Groups are kept in insertion order; getLast, removeLast and stopParticleSystem treat the last
   * group as the newest.
   */
  private volatile List<Vector<ParticleSystem>> mPSList = new ArrayList<>();
  private ArrayList<MediaSection> mMediaSections;
  /**
   * Set by setRollBackPlay; while it is true, compute updates only the newest group.
   */
  private boolean isRollback = false;
  /**
   * Emit ratio for the current media section, equal to 1/speed and capped at 1. It is kept between
   * compute calls and stays unchanged when no section matches.
   */
  private volatile float mRecSpeedRatio = 1.f;
  private HandlerThread mWorkThread;
  private Handler mHandler;
  /**
   * Passed to needRender in compute and pushed to each system by setVideoDuration.
   */
  private volatile long mVideoDuration;

  private ParticleSystemManager() {
  }

  @Override
  public boolean handleMessage(Message message) {
    // Runs on the worker thread, with the time and direction packed in the Bundle built by
    // dispatchCompute. Returning false lets the Handler's own handleMessage run as well.
    switch (message.what) {
      case WHAT_DISPATCH_COMPUTE:
        Bundle bundle = (Bundle) message.obj;
        long time = bundle.getLong(KEY_TIME);
        boolean isReverse = bundle.getBoolean(KEY_REVERSE);
        compute(time, isReverse);
        break;
      default:
        break;
    }
    return false;
  }

  public void setMediaSections(ArrayList<MediaSection> mediaSections) {
    mMediaSections = mediaSections;
  }

  /**
   * Creates the manager lazily with a double check under the class lock. release sets the instance
   * back to null, so the next call builds a new manager with an empty group list.
   */
  public static ParticleSystemManager getInstance() {
    if (mInstance == null) {
      synchronized (ParticleSystemManager.class) {
        if (mInstance == null) {
          mInstance = new ParticleSystemManager();
        }
      }
    }
    return mInstance;
  }

  /**
   * Any previous worker looper is quit and its handler's pending messages are removed before a new
   * thread starts, so repeated calls leave a single worker.
   */
  public void onStart() {
    if (mWorkThread != null) {
      mWorkThread.getLooper().quitSafely();
    }
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
    mWorkThread = new HandlerThread("ParticleSystemManager");
    mWorkThread.start();
    mHandler = new Handler(mWorkThread.getLooper(), this);
  }

  /**
   * Null queues are ignored, and a repeated key replaces the queue stored earlier.
   */
  void setParticles(int key, ConcurrentLinkedQueue<Particle> particles) {
    if (particles != null) {
      synchronized (mParticleArray) {
        mParticleArray.put(key, particles);
      }
    }
  }

  void removeParticles(int key) {
    synchronized (mParticleArray) {
      mParticleArray.remove(key);
    }
  }

  /**
   * Returns at once when no queues are registered. Queues are walked in key-index order, and the
   * count passed to the callback is a running tally that starts at 1. For example, with queues of
   * 3 and 2 particles, of which 4 are alive with named bitmaps, the callback sees 1, 2, 3 and 4.
   */
  public void dispatchRender(PSMCallback callback) {
    if (callback == null || mParticleArray.size() == 0) {
      return;
    }
    long startTime = System.currentTimeMillis();
    int liveSum = 0;
    int sumCount = 0;
    synchronized (mParticleArray) {
      int size = mParticleArray.size();
      for (int i = 0; i < size; i++) {
        ConcurrentLinkedQueue<Particle> list = mParticleArray.valueAt(i);
        for (Particle particle : list) {
          sumCount++;
          if (particle.getState() == Particle.State.STATE_ALIVE) {
            ParticleBitmap bitmap = particle.getParticleBitmap();
            // A live particle is drawn only if it has a bitmap holder, a bitmap inside that holder
            // and a non-empty name.
            if (bitmap != null && bitmap.bitmap != null && !TextUtils.isEmpty(bitmap.name)) {
              liveSum++;
              callback.drawParticle(particle, liveSum);
            }
          }
        }
      }
    }
    long endTime = System.currentTimeMillis();
    long usedTime = endTime - startTime;
    StringBuilder builder = new StringBuilder();
    builder.append("  testTime  RRR   usedTime: ");
    builder.append(usedTime);
    builder.append("    endTime:");
    builder.append(endTime);
    builder.append("     liveCount:");
    builder.append(liveSum);
    builder.append("   total: ");
    builder.append(sumCount);
  }

  /**
   * Appends the group as the newest; the same vector can be added more than once.
   */
  public synchronized void addPS(Vector<ParticleSystem> psVector) {
    mPSList.add(psVector);

    StringBuilder builder = new StringBuilder();
    builder.append("   addPS  mPSList.size:");
    builder.append(mPSList.size());
  }

  /**
   * Only a group still in the list is released, so a second call with the same vector releases
   * nothing.
   */
  public synchronized void removePS(Vector<ParticleSystem> psVector) {
    if (mPSList.contains(psVector)) {
      mPSList.remove(psVector);
      for (int j = 0; j < psVector.size(); j++) {
        psVector.get(j).releaseAll();
      }
    }
  }

  /**
   * Removes and releases the newest group. Returns its first system, which has already been
   * released, or null when the list or that group is empty; an empty group is still removed.
   */
  public synchronized ParticleSystem removeLast() {
    if (mPSList.size() > 0) {
      Vector<ParticleSystem> psVector = mPSList.remove(mPSList.size() - 1);
      if (psVector.size() > 0) {
        for (int j = 0; j < psVector.size(); j++) {
          psVector.get(j).releaseAll();
        }
        return psVector.get(0);
      }
    }
    return null;
  }

  /**
   * Returns the stored vector itself, so changes to it affect the managed group.
   */
  public synchronized Vector<ParticleSystem> getLast() {
    if (mPSList.size() > 0) {
      return mPSList.get(mPSList.size() - 1);
    }
    return null;
  }

  /**
   * Stops the worker first so that no queued compute runs on released systems. It then releases
   * every group and clears the shared instance; onStart is needed again before computing.
   */
  public synchronized void release() {
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
    if (mWorkThread != null) {
      mWorkThread.getLooper().quitSafely();
      mWorkThread = null;
    }

    if (mPSList.size() == 0) {
      mInstance = null;
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).releaseAll();
      }
    }
    mPSList.clear();
    mInstance = null;
  }

  public synchronized void resetNeedReActive(boolean isNeedUpdate) {
    if (mPSList.size() == 0) {
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).setNeedReActive(isNeedUpdate);
      }
    }
  }

  /**
   * Does nothing when there are no groups or before onStart has made a handler. Each call queues
   * one message, so compute runs for each frame one at a time and in order on the worker.
   */
  public synchronized void dispatchCompute(long millis, boolean isReverse) {
    if (mPSList.size() == 0) {
      return;
    }
    if (mHandler != null) {
      Message message = Message.obtain();
      Bundle bundle = new Bundle();
      bundle.putLong(KEY_TIME, millis);
      bundle.putBoolean(KEY_REVERSE, isReverse);
      message.what = WHAT_DISPATCH_COMPUTE;
      message.obj = bundle;
      mHandler.sendMessage(message);
    }
  }

  public float getRecSpeedRatio() {
    return mRecSpeedRatio;
  }

  /**
   * Locks the instance, so it cannot run at the same time as the list changes above, even though
   * it runs on the worker thread.
   */
  private synchronized void compute(long millis, boolean isReverse) {
    int total = 0;
    int activeTotal = 0;
    // During rollback, only the newest group is replayed: systems flagged for reactivation are
    // reactivated first, then every system in the group is re-updated for the time.
    if (isRollback) {
      Vector<ParticleSystem> psVector = getLast();
      if (psVector != null && psVector.size() > 0) {
        for (int i = 0; i < psVector.size(); i++) {
          ParticleSystem particleSystem = psVector.get(i);
          if (particleSystem.needReActive()) {
            particleSystem.reActiveParticles(millis, isReverse);
          }
          particleSystem.reUpdate(millis, isReverse);
        }
      }
    } else {
      // Sums section durations in nanoseconds, and the first section whose running end, in
      // milliseconds, reaches millis sets the ratio. With sections of 2 s and 3 s and millis 2500,
      // 2000 is below 2500 and 5000 reaches it, so the second section's speed is used: speed 2
      // gives 0.5, and speed 0.5 gives 2, which is capped to 1. Reverse playback keeps the
      // previous ratio.
      if (mMediaSections != null && mMediaSections.size() > 0 && !isReverse) {
        long start = 0;
        for (int j = 0; j < mMediaSections.size(); j++) {
          MediaSection section = mMediaSections.get(j);
          start += section.getDurationNanoSec();
          if ((start / 1000 / 1000) >= millis) {
            mRecSpeedRatio = 1.0f / mMediaSections.get(j).getRecConfig().getRecRate().speed;
            mRecSpeedRatio = mRecSpeedRatio > 1.0f ? 1.0f : mRecSpeedRatio;
            StringBuilder particleSystemBuilder = new StringBuilder();
            particleSystemBuilder.append("   mRecSpeedRatio: ");
            particleSystemBuilder.append(mRecSpeedRatio);
            break;
          }
        }
      }
      long startTime = System.nanoTime();
      for (Vector<ParticleSystem> psVector : mPSList) {
        for (int i = 0; i < psVector.size(); i++) {
          ParticleSystem particleSystem = psVector.get(i);
          // Systems that needRender marks for replay are re-updated, after reactivation if
          // flagged; the rest receive the current emit ratio and advance normally.
          if (particleSystem.needRender(millis, isReverse, mVideoDuration)) {
            if (particleSystem.needReActive()) {
              particleSystem.reActiveParticles(millis, isReverse);
            }
            particleSystem.reUpdate(millis, isReverse);
          } else {
            particleSystem.setParEmitRatios(mRecSpeedRatio);
            particleSystem.onUpdate(millis, isReverse);
          }
          total += particleSystem.getTotal();
          activeTotal += particleSystem.getActiveTotal();
        }
      }
      long usedTime = System.nanoTime() - startTime;
      StringBuilder builder = new StringBuilder();
      builder.append(" testTime  CCC  total: ");
      builder.append(total);
      builder.append("   activeTotal: ");
      builder.append(activeTotal);
      builder.append("   millis:");
      builder.append(millis);
      builder.append("   psList.size: ");
      builder.append(mPSList.size());
      builder.append("   totalUsedTime: ");
      builder.append(usedTime / 1000.0f);
    }
  }

  public synchronized void setMaxPts(long pts) {
    if (mPSList.size() == 0) {
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).setFinalFrameTime(pts);
      }
    }
  }

  /**
   * The duration is stored even when the list is empty, so groups added later still get it through
   * compute's needRender call; only systems present now receive setVideoDuration.
   */
  public synchronized void setVideoDuration(long videoDuration) {
    mVideoDuration = videoDuration;
    if (mPSList.size() == 0) {
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).setVideoDuration(videoDuration);
      }
    }
  }

  public synchronized void setParticleRecreateTexture(boolean recreateTexture) {
    if (mPSList.size() == 0) {
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).setParticleRecreateTexture(recreateTexture);
      }
    }
  }

  public synchronized void cleanActiveParticles() {
    if (mPSList.size() == 0) {
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).cleanActiveParticles();
      }
    }
  }

  /**
   * The flag is stored before the empty check, so compute follows it for groups added later.
   */
  public synchronized void setRollBackPlay(boolean isRollback) {
    this.isRollback = isRollback;
    if (mPSList.size() == 0) {
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).setRollBackPlay(isRollback);
      }
    }
  }

  /**
   * Walks the groups from newest back to index 1, clearing each system's newest mark, and stops at
   * the first system that is no longer marked. The group at index 0 is not visited.
   */
  public synchronized void saveNewestPS() {
    if (mPSList.size() == 0) {
      return;
    }
    for (int i = mPSList.size() - 1; i > 0; i--) {
      Vector<ParticleSystem> psVector = mPSList.get(i);
      for (int j = 0; j < psVector.size(); j++) {
        if (!psVector.get(j).isNewest()) {
          return;
        }
        psVector.get(j).isNewest(false);
      }
    }
  }

  public synchronized void setStop() {
    if (mPSList.size() == 0) {
      return;
    }
    for (Vector<ParticleSystem> psVector : mPSList) {
      for (int i = 0; i < psVector.size(); i++) {
        psVector.get(i).checkStop();
      }
    }
  }

  /**
   * Forwards to the static ParticleSystem.updateEvent, so the point is not tied to any one group
   * here; it is skipped when no groups exist.
   */
  public void updateParticleSystem(float x, float y) {
    if (mPSList.size() == 0) {
      return;
    }
    ParticleSystem.updateEvent(x, y);
  }

  /**
   * Stops emission in every system of the newest group and adds up their totals. Only when that
   * sum is zero is the group removed and released; otherwise it stays so the remaining particles
   * keep updating.
   */
  public void stopParticleSystem() {
    if (mPSList.size() == 0) {
      return;
    }
    Vector<ParticleSystem> psVector = getLast();
    if (psVector == null || psVector.size() == 0) {
      return;
    }
    int liveTotal = 0;
    for (int j = 0; j < psVector.size(); j++) {
      psVector.get(j).stopEmitting();
      liveTotal += psVector.get(j).getTotal();
    }
    if (liveTotal == 0) {
      removePS(psVector);
    }
  }

  /**
   * count is the 1-based position of the particle among those drawn so far in the current
   * dispatchRender pass.
   */
  public interface PSMCallback {
    void drawParticle(Particle particle, int count);
  }
}
