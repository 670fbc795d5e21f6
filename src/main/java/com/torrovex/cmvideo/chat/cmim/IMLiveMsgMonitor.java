/*
 * Holds per-message-type counters for live chat traffic, with one IMLiveMsgMonitorData entry per
 * message name. The private constructor fills monitorDataList with seven entries: four for chat
 * message names and three for pk game names. All of their counters and timestamps start at zero.
 */
package com.torrovex.cmvideo.chat.cmim;

import java.util.ArrayList;
import java.util.List;

public class IMLiveMsgMonitor {
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile long lastSampleTime = 0;
    private volatile long lastResetTime = 0;

    /**
     * Package-private list in the order the constructor adds entries; msgName is the only field
     * set when an entry is created.
     */
    List<IMLiveMsgMonitorData> monitorDataList = new ArrayList<IMLiveMsgMonitorData>();

    private IMLiveMsgMonitor() {
        IMLiveMsgMonitorData data1 = new IMLiveMsgMonitorData();
        data1.msgName = "app:joinchatroommsgcontent";
        monitorDataList.add(data1);

        IMLiveMsgMonitorData data2 = new IMLiveMsgMonitorData();
        data2.msgName = "app:giftmsgcontent";
        monitorDataList.add(data2);

        IMLiveMsgMonitorData data3 = new IMLiveMsgMonitorData();
        data3.msgName = "app:starmsgcontent";
        monitorDataList.add(data3);

        IMLiveMsgMonitorData data4 = new IMLiveMsgMonitorData();
        data4.msgName = "app:danmakumsgcontent";
        monitorDataList.add(data4);

        IMLiveMsgMonitorData pkMatch = new IMLiveMsgMonitorData();
        pkMatch.msgName = "app:pkgamematchmsg";
        monitorDataList.add(pkMatch);

        IMLiveMsgMonitorData pkAllReady = new IMLiveMsgMonitorData();
        pkAllReady.msgName = "app:pkgameallreadymsg";
        monitorDataList.add(pkAllReady);

        IMLiveMsgMonitorData pkGameEnd = new IMLiveMsgMonitorData();
        pkGameEnd.msgName = "app:pkgamegameendymsg";
        monitorDataList.add(pkGameEnd);
    }

    /**
     * Plain mutable record with public fields and no synchronization; its min, max and sum fields
     * all start at zero.
     */
    public static class IMLiveMsgMonitorData {
        public String msgName;
        public byte state = 0;
        public byte level = 0;
        public long  matchCount = 0;
        public long  allReadyCount = 0;
        public long  gameEndCount = 0;
        public long  totalCount = 0;

        public long lastTime = 0;
        public long sumTime = 0;
        public long maxTime = 0;
        public long minTime = 0;

        public int  errorCount = 0;
        public int  successCount = 0;
        public int  retryCount = 0;
        public int  failCount = 0;
        public int  timeoutCount = 0;

        public long lastUpdate = 0;
    }
}
