package com.torrovex.cmvideo.chat.event;

public class LiveCoverChangeListener {

    public interface EventCallBack {
        void onEvent(Object event);
    }

    private EventCallBack callback;

    public LiveCoverChangeListener(EventCallBack callback) {
        this.callback = callback;
    }

    /**
     * Forwards the event to the callback given at construction. With a null callback the event is dropped.
     */
    public void onEventMainThread(LiveCoverChangeEvent event) {
        if(callback != null)
        {
            callback.onEvent(event);
        }
    }
}
