/*
 * Collects periodic quality-of-service snapshots for a live stream and turns them into JSON. Three
 * StatsInfoListener fields each convert one Processor.QosStats callback into a HeartStatData with
 * audio and video frame and byte counts, the last ping values, server ip, timestamp, memory, CPU
 * and video-call counters. The ping fields are shared state: onPingResult overwrites them, and
 * every later snapshot copies whatever they hold. Only statsAccumulator keeps its snapshot. It
 * appends it to statList under the instance lock and, while currentData is set, adds the counts
 * into it. toStatJson turns a list of snapshots into one single-line JSON string with short keys.
 */
package com.cmcm.cmlive.activity.fragment;

import com.cmcm.util.CPUMonitor;
import com.cmcm.util.MemoryUtil;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.PingTracer;
import com.torrovex.cmvideo.chat.vcall.host.HostVCallHintManage;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PingCallback so a PingTracer can push ping results into the fields that the listeners
 * read; the listeners themselves only receive stats once they are registered with a QosManager.
 */
public class UpLiveHeartBeatStat implements PingTracer.PingCallback {
    /**
     * Both callbackListener and tickListener check this for null before reading it, so a null
     * value is allowed.
     */
    private ILiveStatCallBack callback;
    /**
     * The three ping fields start at -1, so snapshots taken before the first onPingResult carry
     * -1; each is cast to int when copied, which truncates values outside the int range.
     */
    private long pingGg = -1;
    private long pingKsy = -1;
    private long pingWs = -1;
    /**
     * Bounded history of snapshots; statsAccumulator appends to it and trims it only inside
     * synchronized(this), while toStatJson iterates whatever list it is given without locking.
     */
    private ArrayList<HeartStatData> statList = new ArrayList<>();
    /**
     * When non-null this is a running total: statsAccumulator adds each snapshot's frame and byte
     * counts to it and adds positive pingGg values to its pingSum.
     */
    private HeartStatData currentData = null;
    /**
     * Counts the pings summed into currentData.pingSum, so pingSum divided by pingCount is their
     * mean; e.g. pings 40 and 60 give pingSum 100 and pingCount 2, a mean of 50.
     */
    private int pingCount = 0;

    /**
     * Keeps every snapshot: builds one HeartStatData per stats callback, folds it into currentData
     * when that is set, then appends it to statList.
     */
    Processor.QosManager.StatsInfoListener statsAccumulator = new Processor.QosManager.StatsInfoListener() {
        @Override
        public final void onStatsInfo(Processor.QosStats stats) {
            HeartStatData data = new HeartStatData();
            // Counts are split by endpoint and action: received means INPUT with KEEP, and sent
            // means OUTPUT with KEEP; each query result is cast to int, keeping only the low 32
            // bits of larger values.
            data.audioReceivedFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.audioReceivedSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            // Dropped counts add the drops at both endpoints, e.g. 3 frames dropped at INPUT and 2
            // at OUTPUT give audioDroppedFrames 5.
            data.audioDroppedFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME)
                    + (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME);
            data.audioDroppedSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE)
                    + (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE);
            data.audioSentFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.audioSentSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);

            data.videoReceivedFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.videoReceivedSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            data.videoDroppedFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME)
                    + (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME);
            data.videoDroppedSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE)
                    + (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE);
            data.videoSentFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.videoSentSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            // Ping values are whatever onPingResult stored last, which may be from well before
            // this callback, or -1 if no result has arrived yet.
            data.pingGg = (int) pingGg;
            data.pingKsy = (int) pingKsy;
            data.pingWs = (int) pingWs;
            // The server ip is read as a string property of the stats, looked up under the key
            // serverip.
            data.serverIp = stats.queryString(Processor.QosData.defineStringProp("serverip"));
            // The timestamp is the value that tick(false) returns; this listener never calls
            // tick(true).
            data.timestamp = stats.tick(false);
            // Integer division by 1024 drops the remainder, e.g. 262143 becomes 255.
            data.memory = MemoryUtil.getTotalPss() / 1024;
            //SDK CPU
            CPUMonitor.CPUPercentage cpuPercentage = new CPUMonitor.CPUPercentage();
            CPUMonitor monitor = CPUMonitor.getInstance();
            // Both percentages are copied while the monitor's read lock is held, so the pair comes
            // from the same update rather than from two different writes.
            monitor.lock.readLock().lock();
            cpuPercentage.cpuPercent = monitor.cpuPercentage.cpuPercent;
            cpuPercentage.myCpuPercent = monitor.cpuPercentage.myCpuPercent;
            String.format(Locale.US, "me: %.1f%%, device: %.1f%%",
                    cpuPercentage.myCpuPercent, cpuPercentage.cpuPercent);
            monitor.lock.readLock().unlock();
            // Math.round rounds half up to the nearest whole percent, e.g. 12.5 becomes 13 and
            // 12.49 becomes 12.
            data.cpu = Math.round(cpuPercentage.cpuPercent);
            data.cpuMe = Math.round(cpuPercentage.myCpuPercent);

            //视频通话
            if (HostVCallHintManage.getInstance().inCall) {
                // During an active video call the call manager supplies the SDK type and its
                // per-interval frame counts; outside a call the three fields are set to 0, so
                // every snapshot still carries them.
                data.sdkType = HostVCallHintManage.getInstance().sdkType;
                data.audioFramesPer5s = HostVCallHintManage.getInstance().deltaCounter.audioCount;
                data.videoFramesPer5s = HostVCallHintManage.getInstance().deltaCounter.videoCount;
            } else {
                data.sdkType = 0;
                data.audioFramesPer5s = 0;
                data.videoFramesPer5s = 0;
            }
            final HeartStatData statData = data;
            // currentData holds the sum over all snapshots since it was set; the ping values
            // themselves are not summed into its ping fields, only into pingSum.
            if (currentData != null) {
                currentData.videoSentFrames += data.videoSentFrames;
                currentData.videoSentSize += data.videoSentSize;
                currentData.videoDroppedSize += data.videoDroppedSize;
                currentData.videoDroppedFrames += data.videoDroppedFrames;
                currentData.videoReceivedSize += data.videoReceivedSize;
                currentData.videoReceivedFrames += data.videoReceivedFrames;
                currentData.audioSentFrames += data.audioSentFrames;
                currentData.audioSentSize += data.audioSentSize;
                currentData.audioDroppedSize += data.audioDroppedSize;
                currentData.audioDroppedFrames += data.audioDroppedFrames;
                currentData.audioReceivedSize += data.audioReceivedSize;
                currentData.audioReceivedFrames += data.audioReceivedFrames;
                // Only positive pingGg values count, so the -1 used before any ping result, and 0,
                // do not pull the mean down.
                if (data.pingGg > 0) {
                    pingCount++;
                    currentData.pingSum += data.pingGg;
                }
            }
            // Locks the outer instance rather than the anonymous listener, so this is the same
            // monitor any synchronized method of the outer class would use.
            synchronized (UpLiveHeartBeatStat.this) {
                statList.add(statData);
                // Trims in bulk rather than per add: the list grows to 101 entries, then 101 - 50
                // = 51 of the oldest are removed from the front, leaving the newest 50. Each
                // remove(0) shifts the remaining elements.
                if (statList.size() > 100) {
                    int drop = statList.size() - 50;
                    for (int idx = 0; idx < drop; idx++) {
                        statList.remove(0);
                    }
                }
            }
        }
    };

    /**
     * Builds the same snapshot as statsAccumulator but does not keep it, and touches neither
     * currentData nor statList.
     */
    Processor.QosManager.StatsInfoListener callbackListener = new Processor.QosManager.StatsInfoListener() {
        @Override
        public final void onStatsInfo(Processor.QosStats stats) {
            HeartStatData data = new HeartStatData();
            data.audioReceivedFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.audioReceivedSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            data.audioDroppedFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME)
                    + (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME);
            data.audioDroppedSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE)
                    + (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE);
            data.audioSentFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.audioSentSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);

            data.videoReceivedFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.videoReceivedSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            data.videoDroppedFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME)
                    + (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME);
            data.videoDroppedSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE)
                    + (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE);
            data.videoSentFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.videoSentSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            data.pingGg = (int) pingGg;
            data.pingKsy = (int) pingKsy;
            data.pingWs = (int) pingWs;
            data.serverIp = stats.queryString(Processor.QosData.defineStringProp("serverip"));
            data.timestamp = stats.tick(false);
            data.memory = MemoryUtil.getTotalPss() / 1024;
            //SDK CPU
            CPUMonitor.CPUPercentage cpuPercentage = new CPUMonitor.CPUPercentage();
            CPUMonitor monitor = CPUMonitor.getInstance();
            monitor.lock.readLock().lock();
            cpuPercentage.cpuPercent = monitor.cpuPercentage.cpuPercent;
            cpuPercentage.myCpuPercent = monitor.cpuPercentage.myCpuPercent;
            String.format(Locale.US, "me: %.1f%%, device: %.1f%%",
                    cpuPercentage.myCpuPercent, cpuPercentage.cpuPercent);
            monitor.lock.readLock().unlock();
            data.cpu = Math.round(cpuPercentage.cpuPercent);
            data.cpuMe = Math.round(cpuPercentage.myCpuPercent);

            //视频通话
            if (HostVCallHintManage.getInstance().inCall) {
                data.sdkType = HostVCallHintManage.getInstance().sdkType;
                data.audioFramesPer5s = HostVCallHintManage.getInstance().deltaCounter.audioCount;
                data.videoFramesPer5s = HostVCallHintManage.getInstance().deltaCounter.videoCount;
            } else {
                data.sdkType = 0;
                data.audioFramesPer5s = 0;
                data.videoFramesPer5s = 0;
            }

            int videoSentSize = data.videoSentSize;
            int audioSentSize = data.audioSentSize;
            if (UpLiveHeartBeatStat.this.callback != null) {
                ILiveStatCallBack statCallBack = UpLiveHeartBeatStat.this.callback;
                int gg = data.pingGg;
                int ksy = data.pingKsy;
                int ws = data.pingWs;
                int sentFrames = data.videoSentFrames;
                int droppedFrames = data.videoDroppedFrames;
            }
        }
    };


    /**
     * Builds the same snapshot a third time and, after reading every value, ticks the stats; like
     * callbackListener, it stores nothing.
     */
    Processor.QosManager.StatsInfoListener tickListener = new Processor.QosManager.StatsInfoListener() {
        @Override
        public final void onStatsInfo(Processor.QosStats stats) {
            HeartStatData data = new HeartStatData();
            data.audioReceivedFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.audioReceivedSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            data.audioDroppedFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME)
                    + (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME);
            data.audioDroppedSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE)
                    + (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE);
            data.audioSentFrames = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.audioSentSize = (int) stats.query(Frame.StreamType.AUDIO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);

            data.videoReceivedFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.videoReceivedSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            data.videoDroppedFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME)
                    + (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME);
            data.videoDroppedSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.INPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE)
                    + (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE);
            data.videoSentFrames = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME);
            data.videoSentSize = (int) stats.query(Frame.StreamType.VIDEO, Processor.QosStats.Endpoint.OUTPUT,
                    Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE);
            data.pingGg = (int) pingGg;
            data.pingKsy = (int) pingKsy;
            data.pingWs = (int) pingWs;
            data.serverIp = stats.queryString(Processor.QosData.defineStringProp("serverip"));
            data.timestamp = stats.tick(false);
            data.memory = MemoryUtil.getTotalPss() / 1024;
            //SDK CPU
            CPUMonitor.CPUPercentage cpuPercentage = new CPUMonitor.CPUPercentage();
            CPUMonitor monitor = CPUMonitor.getInstance();
            monitor.lock.readLock().lock();
            cpuPercentage.cpuPercent = monitor.cpuPercentage.cpuPercent;
            cpuPercentage.myCpuPercent = monitor.cpuPercentage.myCpuPercent;
            String.format(Locale.US, "me: %.1f%%, device: %.1f%%",
                    cpuPercentage.myCpuPercent, cpuPercentage.cpuPercent);
            monitor.lock.readLock().unlock();
            data.cpu = Math.round(cpuPercentage.cpuPercent);
            data.cpuMe = Math.round(cpuPercentage.myCpuPercent);

            //视频通话
            if (HostVCallHintManage.getInstance().inCall) {
                data.sdkType = HostVCallHintManage.getInstance().sdkType;
                data.audioFramesPer5s = HostVCallHintManage.getInstance().deltaCounter.audioCount;
                data.videoFramesPer5s = HostVCallHintManage.getInstance().deltaCounter.videoCount;
            } else {
                data.sdkType = 0;
                data.audioFramesPer5s = 0;
                data.videoFramesPer5s = 0;
            }

            // Both ticks run only after all queries and the timestamp have been read, first
            // tick(false) and then tick(true), so the snapshot reflects the stats before either
            // call.
            stats.tick(false);
            stats.tick(true);
            int videoSentBytes = data.videoSentSize;
            int videoRecievedSize = data.videoReceivedSize;
            int audioReceivedFrames = data.audioReceivedFrames;
            int videoReceivedFrames = data.videoReceivedFrames;
            if (UpLiveHeartBeatStat.this.callback != null) {
                ILiveStatCallBack statCallBack = UpLiveHeartBeatStat.this.callback;
            }
        }
    };

    /**
     * Mutable record of one snapshot, also used as a running total. Most fields are volatile,
     * which makes each single write visible to other threads but does not make compound updates
     * such as += atomic; timestamp and serverIp are not volatile.
     */
    public static class HeartStatData {
        public long timestamp = 0;
        public volatile int videoSentFrames = 0;
        public volatile int videoSentSize = 0;
        public volatile int videoDroppedSize = 0;
        public volatile int videoDroppedFrames = 0;
        public volatile int videoReceivedSize = 0;
        public volatile int audioReceivedSize = 0;

        public volatile int audioSentFrames = 0;
        public volatile int audioSentSize = 0;
        public volatile int audioDroppedSize = 0;
        public volatile int audioDroppedFrames = 0;
        public volatile int videoReceivedFrames = 0;
        public volatile int audioReceivedFrames = 0;

        public volatile int pingGg = 0;
        public volatile int pingKsy = 0;
        public volatile int pingWs = 0;
        /**
         * Filled only when a snapshot is summed into currentData; a per-callback snapshot leaves
         * it at 0.
         */
        public volatile long pingSum = 0;
        public String serverIp = "";
        public volatile long memory = 0;
        public volatile int cpu = 0;
        public volatile int cpuMe = 0;
        public volatile int sdkType = 0;
        public volatile int audioFramesPer5s = 0;
        public volatile int videoFramesPer5s = 0;
    }

    /**
     * Declares no methods; the listeners only check the callback field for null.
     */
    public interface ILiveStatCallBack {
    }

    /**
     * Logs the three values and keeps only the latest set; the next snapshot built by any listener
     * copies them.
     */
    @Override
    public void onPingResult(long pingGg, long pingKsy, long pingWs, long pingSum) {
        KewlLiveLogger.log("Ping : gg=" + pingGg + ",ksy=" + pingKsy + ",ws=" + pingWs);
        this.pingGg = pingGg;
        this.pingKsy = pingKsy;
        this.pingWs = pingWs;
    }

    /**
     * Writes each snapshot as a JSON object with short keys inside a stat array; an empty list
     * yields {"stat":[]}. Received counts and pingSum are not written. A JSONException on one
     * entry skips only that entry, because adding the entry to the array is the last step of its
     * try. The list must not change during the loop, or the for-each throws
     * ConcurrentModificationException.
     */
    public static String toStatJson(ArrayList<HeartStatData> statList) {
        JSONObject root = new JSONObject();
        JSONArray statArray = new JSONArray();
        for (HeartStatData data : statList) {
            JSONObject stat = new JSONObject();
            try {
                stat.put("t", data.timestamp);
                stat.put("pg", data.pingGg);
                stat.put("pksy", data.pingKsy);
                stat.put("pws", data.pingWs);
                stat.put("vss", data.videoSentSize);
                stat.put("vsp", data.videoSentFrames);
                stat.put("ass", data.audioSentSize);
                stat.put("asp", data.audioSentFrames);
                stat.put("vds", data.videoDroppedSize);
                stat.put("vdp", data.videoDroppedFrames);
                stat.put("ads", data.audioDroppedSize);
                stat.put("adp", data.audioDroppedFrames);
                stat.put("serverip", data.serverIp);
                stat.put("mem", data.memory);
                stat.put("cpu", data.cpu);
                stat.put("cpu_me", data.cpuMe);

                stat.put("sdk_type", data.sdkType);
                stat.put("audioFramesPer5s", data.audioFramesPer5s);
                stat.put("videoFramesPer5s", data.videoFramesPer5s);
                statArray.put(stat);
            } catch (JSONException e) {
            }
        }
        try {
            root.put("stat", statArray);
            // The indented form from toString(0) may contain line breaks, and removing them yields
            // a single-line string; if building the root fails, the method returns the marker
            // string exp instead.
            String statString = root.toString(0).replaceAll("\n", "");
            return statString;
        } catch (JSONException e) {
            return "exp";
        }
    }
}
