/*
 * A RecyclerView that calls an optional listener each time a touch gesture starts, when
 * ACTION_DOWN reaches its own onTouchEvent. The event then goes on to normal RecyclerView
 * handling, so scrolling is unaffected.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LetterChatRecyclerView extends RecyclerView {
    public IOnTouchEventCallBack touchCallBack;

    public LetterChatRecyclerView(Context context) {
        super(context);
    }

    public LetterChatRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterChatRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(e.getAction() == MotionEvent.ACTION_DOWN && touchCallBack != null){
            touchCallBack.onTouchDown();
        }
        // The event is always passed on, so the listener cannot consume it.
        return super.onTouchEvent(e);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnTouchEventCallBack(IOnTouchEventCallBack callBack){
        touchCallBack = callBack;
    }

    public interface IOnTouchEventCallBack{
        void onTouchDown();
    }


}
