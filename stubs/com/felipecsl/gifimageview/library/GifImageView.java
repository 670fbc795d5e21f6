// Stand-in for GifImageView (com.felipecsl.gifimageview.library, not served by any registry): an ImageView that
// plays the GIF bytes it is given (decoded with android.graphics.Movie) for a number of loops, or shows them as a
// still when they can't be animated, or shows a still image from a URL.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class GifImageView extends ImageView {
    /** Told the playing position (ms into the animation) of the animation started for an id. */
    public interface AnimationRunCallback {
        void onAnimationRun(int id, int current);
    }

    private Movie movie;
    private long startTime;
    private int startPosition;
    private int loopCount;
    private int callbackId;
    private AnimationRunCallback callback;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reports the playing position to callback while the animation for id plays. */
    public void setAnimationRunCallback(int id, AnimationRunCallback callback) {
        this.callbackId = id;
        this.callback = callback;
    }

    /** The position (ms) the next animation starts from. */
    public void setAnimationCurrent(int current) {
        this.startPosition = Math.max(0, current);
    }

    /** Plays the GIF bytes loops times (Integer.MAX_VALUE: for ever); name only labels them. */
    public void playGif(byte[] bytes, String name, int loops) {
        if (bytes == null) {
            return;
        }
        Movie decoded = Movie.decodeByteArray(bytes, 0, bytes.length);
        if (decoded == null || decoded.duration() <= 0) {
            movie = null;
            Bitmap still = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (still != null) {
                setImageBitmap(still);
            }
            return;
        }
        movie = decoded;
        loopCount = loops;
        startTime = SystemClock.uptimeMillis() - startPosition;
        setImageDrawable(null);
        requestLayout();
        invalidate();
    }

    /** Shows the still image at url, decoded at the given size. */
    public void displayImage(String url, int width, int height) {
        movie = null;
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(url, new ImageViewAware(this), null, new ImageSize(width, height), null, null);
        }
    }

    /** Stops the animation, leaving the view empty. */
    public void stopGif() {
        movie = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        int duration = movie.duration();
        long elapsed = SystemClock.uptimeMillis() - startTime;
        boolean finished = loopCount != Integer.MAX_VALUE && elapsed >= (long) duration * loopCount;
        int position = finished ? duration - 1 : (int) (elapsed % duration);
        movie.setTime(position);
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (callback != null) {
            callback.onAnimationRun(callbackId, position);
        }
        if (!finished) {
            postInvalidateOnAnimation();
        }
    }
}
