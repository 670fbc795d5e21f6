package com.torrovex.cmvideo.chat.event;

public class LiveCoverChangeListener {

    public interface EventCallBack {
        void onEvent(Object event);
    }

    private EventCallBack callback;

    /**
     * Forwards the event to the callback. With no callback set the event is dropped.
     */
    public void onEventMainThread(LiveCoverChangeEvent event) {
        if(callback != null)
        {
            callback.onEvent(event);
        }
    }
}
