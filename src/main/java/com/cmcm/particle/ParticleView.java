/*
 * A View that keeps particle queues under integer keys. Adding and removing a queue both lock the
 * view instance.
 */
package com.cmcm.particle;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.cmcm.particle.model.Particle;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleView extends View {

  private static final String tag = ParticleView.class.getSimpleName();

  private final SparseArray<ConcurrentLinkedQueue<Particle>> mParticleArray = new SparseArray<>();

  public ParticleView(Context context) {
    super(context);
  }

  public ParticleView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ParticleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Null queues are ignored, and reusing a key replaces the queue stored under it.
   */
  public synchronized void setParticles(int key, ConcurrentLinkedQueue<Particle> particles) {
    if (particles != null) {

      mParticleArray.put(key, particles);
    }
  }

  public synchronized void removeParticles(int key) {
    mParticleArray.remove(key);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Only the superclass drawing runs here; the stored queues are not painted by this method.
    super.onDraw(canvas);
  }
}
