package com.torrovex.cmvideo.chat.util;

/*统计来源*/
public class WatchSource {
    public int type;
    public String name;
    public int sourceId = 0;
    // where the video was opened from, the screen that led there, and the id score of the video
    public int source;
    public int stemFrom;
    public String idScore = "";

    private static WatchSource instance;

    private WatchSource(){}

    /**
     * Locking the class keeps concurrent first calls from creating two instances; all callers
     * share its public fields.
     */
    public static WatchSource getInstance() {
        synchronized (WatchSource.class) {
            if (instance == null) {
                instance = new WatchSource();
            }
            return instance;
        }
    }
}
