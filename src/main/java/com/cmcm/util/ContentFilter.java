/*
 * Limits how often and how repetitively text is sent. isIntervalElapsed enforces a minimum gap
 * between accepted sends, and checkRepeat turns away the same content the third time in a row.
 * state counts recent identical inputs from 0 to 2. Each accepted input posts message 1 after
 * delayMs, and handling it steps state down by one, so the block lifts after some quiet time. Both
 * durations come from SensitiveWordsUtil in seconds.
 */
package com.cmcm.util;

import android.os.Handler;
import android.os.Message;

public class ContentFilter {

    public static final String TAG = ContentFilter.class.getCanonicalName();


    /** 延迟状态机 */
    public int state;
    private int delayMs;
    private int intervalMs;
    public String lastInput;
    public long lastInputTime;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance.
     */
    public Handler handler = new Handler() {
    	@Override
    	public final void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 1:
    			state = (state > 0 ? state - 1 : 0);
    			break;
    		}
    	}
    };

    private static ContentFilter instance;

    public static ContentFilter getInstance() {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new ContentFilter();
                }
            }
        }
        return instance;
    }

    private ContentFilter() {
        delayMs = SensitiveWordsUtil.getSameIntervalTime() * 1000;
        intervalMs = SensitiveWordsUtil.getRepeatIntervalTime() * 1000;
    }

    /**
     * 判断发消息频率是否ok
     */
    public final boolean isIntervalElapsed() {
    	long now = System.currentTimeMillis();
    	long diff = now - lastInputTime;
        // A gap exactly equal to intervalMs is still too short. lastInputTime moves only on
        // success, so rejected calls do not extend the wait.
        if (diff <= intervalMs) {
        	return false;
        } 
        lastInputTime = now;
        return true;
    }

    /**
     * 判断消息是否重复，是否需要post
     */
    public final boolean checkRepeat(String content) {
        // For example, sending "hi" three times quickly: state goes from 0 to 1 and returns true,
        // then from 1 to 2 and returns true, and the third call returns false. Different content
        // resets state to 1.
        switch (state) {
        case 0:
            lastInput = content;
            state = 1;
            handler.sendEmptyMessageDelayed(1, delayMs);
            return true;
        case 1:
            if (lastInput != null && lastInput.equals(content)) {
                state = 2;
            } else {
                state = 1;
                lastInput = content;
                handler.removeMessages(1);
            }
            handler.sendEmptyMessageDelayed(1, delayMs);
            return true;
        case 2:
            if (lastInput != null && lastInput.equals(content)) {
                return false;
            }
            state = 1;
            lastInput = content;
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, delayMs);
            return true;
        }
        return true;
    }
}
