/*
 * Draws a loading bitmap turned by a fixed step on each redraw, with a Timer driving the redraws.
 * startAnimation schedules a task every 150 ms that posts a message to RotateHandler, which
 * invalidates the view while running is true. With the autoStart attribute set, attaching or
 * becoming visible starts the timer, and detaching or hiding stops it.
 */
package com.cmcm.user.login.view.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.shorts.R;

import java.util.Timer;
import java.util.TimerTask;

public class FrameRotateAnimationView extends ImageView {
	/**
	 * Created without a Looper, so it binds to the constructing thread, and invalidate runs there
	 * instead of on the Timer thread.
	 */
	RotateHandler frameHandler = new RotateHandler();

	boolean running = false;
	int angle = 0;
	int angleStep = 45;

	Bitmap frameBitmap = null;
	Matrix rotateMatrix = new Matrix();;

    int frameResId;
    boolean autoStart;
	int frameIndex = 0;

	// 定时器
	Timer timer = null;
	TimerTask timerTask = null;
	int unusedCounter = 0;

	public FrameRotateAnimationView(Context context) {
		super(context);
		frameResId = R.drawable.photostrim_tag_loading_icon_cycle;
	}

	public FrameRotateAnimationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FrameRotateAnimationView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FrameRotateAnimationView, defStyle, 0);
		frameResId = a.getResourceId(
				1, R.drawable.photostrim_tag_loading_icon_cycle);
		autoStart = a.getBoolean(
                0, false);
		a.recycle();


	}

    public final void startAnimation() {
		// The running guard stops repeated calls from scheduling a second Timer.
		if(!running) {
			running = true;
			// 定时器
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if (frameHandler != null) {
						frameHandler.sendEmptyMessage(-889537735);
					}

				}
			};
			timer.schedule(timerTask, 150, 150);
		}
	}

    public final void stopAnimation() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		running = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(autoStart)
		startAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (autoStart) {
			if (visibility == View.VISIBLE && getVisibility() == View.VISIBLE) {
				startAnimation();
			} else {
				stopAnimation();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		if (null == frameBitmap) {
			frameBitmap = BitmapFactory.decodeResource(getResources(), frameResId);
		}
			// The angle cycles 45, 90, ..., 360, then back to 45, giving eight frames per turn,
			// about 1.2 s at 150 ms. Any redraw advances it, not only timer ticks.
			angle += angleStep;
			if (angle > 360)
				angle = angleStep;


		rotateMatrix.setRotate(angle, frameBitmap.getWidth() / 2,
				frameBitmap.getHeight() / 2);

		canvas.drawBitmap(frameBitmap, rotateMatrix, null);
		canvas.restore();
	}

	final class RotateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Drops messages posted before stopAnimation cancelled the task.
			if (!running)
				return;
			if (msg.what == -889537735) {
				invalidate();
			}

			super.handleMessage(msg);
		}
	};

}
