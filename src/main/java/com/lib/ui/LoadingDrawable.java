/*
 * Draws three shapes centred in the bounds: a faint filled disc, a wedge whose sweep follows the
 * drawable level, and an outline ring one stroke width outside the disc. start() records an uptime
 * start and sets running. Each draw then works out the rotation for the next frame from the
 * elapsed time. While running, each draw invalidates itself, so the frames repeat until stop().
 */
package com.lib.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

//
//	Circular progress indicator: an arc sized by the level that rotates over time.
//

public class LoadingDrawable extends Drawable implements Animatable {

	private RectF arcRect = new RectF();
	private Paint paint = new Paint();
	private float rotation;
	private float radius;
	private float strokeWidth;
	private boolean running;
	private long startTime;

	@Override  public void draw(Canvas canvas) {
		int level = getLevel();
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		// Level runs from 0 to 10000, so a level of 2500 gives a sweep of 90 degrees.
		float sweep = 360f * level / 10000f;

		arcRect.set(
		    cx - radius, cy - radius,
		    cx + radius, cy + radius);

		paint.setStyle(Paint.Style.FILL);
		// The caller's colour is saved, the backdrop is drawn in a fixed translucent black, and
		// the colour is restored, so the wedge and the ring keep the paint colour.
		int col = paint.getColor();
		paint.setColor(0x10000000);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(col);

		// Only the wedge is drawn under the rotation; the backdrop and the ring stay unrotated.
		int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.rotate(rotation, cx, cy);
		// A sweep below one degree would barely show, so a small dot near the top of the circle
		// marks progress instead.
		if (sweep >= 1f) {
			canvas.drawArc(arcRect, 270f, sweep, true, paint);
		} else {
			canvas.drawCircle(cx, cy - radius + strokeWidth, strokeWidth, paint);
		}
		canvas.restoreToCount(save);

		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(cx, cy, radius + strokeWidth, paint);

		long now = SystemClock.uptimeMillis();
		// One full turn takes 3000 ms; for example, 750 ms elapsed gives 90 degrees for the next
		// frame.
		rotation = 360f * (now - startTime) / 3000f;
		if (running) invalidateSelf();
	}

	/**
	 * Returning true reports that the look changed.
	 */
	@Override protected boolean onLevelChange(int level) {
		if (isVisible()) invalidateSelf();
		return true;
	}

	@Override  public int getIntrinsicHeight() {  return Math.round(2f * radius);  }
	@Override  public int getIntrinsicWidth() {  return Math.round(2f * radius);  }
	@Override  public int getOpacity() {  return PixelFormat.TRANSLUCENT;  }
	@Override  public void setAlpha(int alpha) {  paint.setAlpha(alpha);  }
	@Override  public void setColorFilter(ColorFilter cf) {  paint.setColorFilter(cf);  }
	@Override  public boolean isRunning() {  return running;  }

	@Override  public void start() {
		// The first frame after start draws at 270 degrees. Later frames use the elapsed time.
		rotation = 270f;
		startTime = SystemClock.uptimeMillis();
		running = true;
		invalidateSelf();
	}

	@Override  public void stop() {
		running = false;
		invalidateSelf();
	}

}
