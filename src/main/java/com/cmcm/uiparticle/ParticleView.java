/*
 * Android View that keeps its own private map of particle queues, separate from the manager's;
 * onDraw only defers to View's default drawing.
 */
package com.cmcm.uiparticle;

import android.content.Context;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.View;

import com.cmcm.uiparticle.model.Particle;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleView extends View {

    private static final String TAG = "ParticleView";

    private final SparseArray<ConcurrentLinkedQueue<Particle>> queuesById;

    public ParticleView(Context context) {
        super(context);
        queuesById = new SparseArray<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
    }
}
