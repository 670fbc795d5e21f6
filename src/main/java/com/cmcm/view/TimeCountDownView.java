/*
 * Shows a countdown as six single-digit text fields, tens and units for hours, minutes and
 * seconds, inflated from widget_time_count_down into this frame. The fields are public so callers
 * write the digits themselves. When the window loses focus, every pending task is removed from the
 * background handler, its HandlerThread is stopped, and both fields are set to null.
 */
package com.cmcm.view;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class TimeCountDownView extends FrameLayout {

    private static final String TAG = "TimeCountDownView";
    private Context context;
    private HandlerThread handlerThread;
    private Handler handler;
    public TextView hourTensText;
    public TextView hourUnitText;
    public TextView minuteTensText;
    public TextView minuteUnitText;
    public TextView secondTensText;
    public TextView secondUnitText;
    private CountDownCallback countDownCallback;

    public TimeCountDownView(@NonNull Context context) {
        this(context, null);
    }

    public TimeCountDownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeCountDownView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        View root = LayoutInflater.from(context).inflate(R.layout.widget_time_count_down, this,
                true);
        hourTensText = (TextView) root.findViewById(R.id.tv_hour_tens);
        hourUnitText = (TextView) root.findViewById(R.id.tv_hour_unit);
        minuteTensText = (TextView) root.findViewById(R.id.tv_minute_tens);
        minuteUnitText = (TextView) root.findViewById(R.id.tv_minute_unit);
        secondTensText = (TextView) root.findViewById(R.id.tv_second_tens);
        secondUnitText = (TextView) root.findViewById(R.id.tv_second_unit);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // removeCallbacksAndMessages with null clears every pending callback and message.
        // quitSafely then lets messages already due run before the thread's looper stops. The
        // handler is cleared before the thread.
        if (!hasWindowFocus) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (handlerThread != null) {
                handlerThread.quitSafely();
                handlerThread = null;
            }
        }

    }

    public void setCountDownCallback(
            CountDownCallback countDownCallback) {
        this.countDownCallback = countDownCallback;
    }

    public interface CountDownCallback {

    }
}
