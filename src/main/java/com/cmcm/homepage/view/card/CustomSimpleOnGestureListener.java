package com.cmcm.homepage.view.card;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cmcm.dynamic.presenter.bo.FeedBO;

/**
 * Tells a confirmed single tap and a double tap on a feed's media apart and hands them, with the
 * feed, to the callback.
 */
public class CustomSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface EventCalllBack {
        boolean onSingleTap(FeedBO feedBO);

        boolean onDoubleTap(FeedBO feedBO);
    }

    private final FeedBO feedBO;
    private final EventCalllBack callBack;

    public CustomSimpleOnGestureListener(FeedBO feedBO, EventCalllBack callBack) {
        this.feedBO = feedBO;
        this.callBack = callBack;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return callBack != null && callBack.onSingleTap(feedBO);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return callBack != null && callBack.onDoubleTap(feedBO);
    }
}
