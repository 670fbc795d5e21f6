package com.cmcm.shorts.utils;

import com.cm.common.http.HttpMsg;
import com.cmcm.kewlplayer.KewlPlayerVideoPlayStats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * The play quality report of a live stream. The player fragment keeps two readings of the
 * player stats (latestSample, previousSample), builds the text body from their difference and
 * sends this message through HttpManager.
 */
public class LivePlayQosMsg extends HttpMsg {

    /**
     * One reading of the player stats; the fragment decides what each field carries.
     */
    public static class RawSampleData {
        public long bufferedMillis;
        public long stallCount;
        public long stallMillis;
        public long frameCount;
        public long droppedFrames;
        public long bitrate;
        public long startPosition;
        public long endPosition;
        public long dataBytes;
        public long requestCount;
        public long errorCount;
        public boolean isLive;
        public long latency;
        public long jitter;
        public long packetLoss;
        public long timestamp;
    }

    public final String streamId;
    public final String sessionId;
    public final String deviceId;
    public final String sourceTag;
    public final String pullTag;
    public final KewlPlayerVideoPlayStats playStats;

    public RawSampleData latestSample = new RawSampleData();
    public RawSampleData previousSample = new RawSampleData();
    /** The time stamp of the newest reading a body was built from; 0 before the first. */
    public long startTime;
    /** True while a body is ready to send. */
    public boolean measuring;

    /**
     * @param version   app version ("ver")
     * @param uid       the viewer ("uid")
     * @param videoId   the live ("vid")
     * @param playUrl   the stream address ("playurl")
     * @param serverIp  the resolved stream server ("serverip")
     * @param playStats the player's stats, read on every sampling
     */
    public LivePlayQosMsg(String version, String uid, String videoId, String playUrl, String serverIp,
                          KewlPlayerVideoPlayStats playStats) {
        super(ServerAddressUtils.LIVE_PLAY_QOS_URL);
        setMethod(Method.POST);
        addHeader("Content-Type", "application/x-www-form-urlencoded");
        this.streamId = version;
        this.sessionId = uid;
        this.deviceId = videoId;
        this.sourceTag = playUrl;
        this.pullTag = serverIp;
        this.playStats = playStats;
    }

    /** The time between the two readings the body was built from. */
    public final long getSampleDelta() {
        return latestSample.timestamp - previousSample.timestamp;
    }

    /** GZIP of the UTF-8 text. */
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        zip.write(text.getBytes("utf-8"));
        zip.close();
        return bytes.toByteArray();
    }
}
