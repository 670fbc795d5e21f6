/*
 * Collects timing and traffic statistics for one playback session. onStart stamps the start once,
 * and onUserStop or onStop marks the session stopped. After that, onStart, onBufferingEnd and both
 * stop methods do nothing until reset zeroes the timestamps again. A stall is opened by setting
 * the public bufferingStartTime and closed by onBufferingEnd or a stop, each adding its length to
 * a private total that getTotalBufferingTime reports together with any stall still open.
 * updateFromPlayer copies counters from an IjkMediaPlayer, keeping the last non-zero value of
 * each, and download speeds are derived from the packet and TCP byte counts.
 */
package com.cmcm.kewlplayer;

import android.os.SystemClock;

import com.cmcm.kewlplayer.quality.VideoQualityUrl;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class KewlPlayerVideoPlayStats {
    public VideoQualityUrl.QualityLevel qualityLevel;
    /**
     * Start time in milliseconds of SystemClock.elapsedRealtime, which keeps counting through
     * sleep and ignores wall-clock changes; 0 means not started, and durations here are
     * differences of this clock.
     */
    public long startTime;
    /**
     * Wall-clock start from System.currentTimeMillis, set alongside startTime; reset leaves it as
     * it was.
     */
    public long startTimestamp;
    long prepareStartTime;
    public long firstFrameTime;
    long firstFrameDelay;
    public long firstFrameTimestamp;
    /**
     * Start of the open stall in elapsedRealtime ms, or 0 when there is none; a non-zero value
     * also makes isBuffering true.
     */
    public long bufferingStartTime;
    /**
     * Either userStopTime or stopTime being non-zero makes isStopped true, and logStats ends its
     * download window at the later of the two.
     */
    public long userStopTime;
    public long stopTime;
    /**
     * The fields from packetReadTries through readEagainCount, like the cached and fps fields
     * below, are filled from the player by updateFromPlayer.
     */
    public long packetReadTries;
    public long videoPacketCount;
    public long videoPacketSize;
    public long audioPacketCount;
    public long audioPacketSize;
    public long readEagainCount;
    public long firstVideoPacketTime;
    public long firstAudioPacketTime;
    /**
     * Start of the window for the download-speed figures in logStats; 0 means no speed can be
     * given.
     */
    public long downloadStartTime;
    boolean errorOccurred;
    /**
     * Divided by that window to give the TCP speed figure.
     */
    long tcpBytesReceived;
    public String url;
    public String serverAddress;
    boolean isCached;
    public long dnsTime;
    public long connectTime;
    /**
     * Length of the stall that was still open when a stop method ran, or 0 if none was open.
     */
    public long bufferingTimeWhenStop;
    long firstKeyframeDecodedTime;
    long lastKeyframeDecodedTime;
    public long firstKeyframeDelay;
    long keyframeCount;
    public long totalKeyframeDelay;
    public double avgKeyframeDelay;
    public long rtmpFirstVideoPacketTime;
    public long rtmpFirstAudioPacketTime;
    long rtmpConnectTime;
    public long videoCachedDuration;
    public long videoCachedPackets;
    public long videoCachedBytes;
    public long audioCachedDuration;
    public float videoOutputFps;
    /**
     * Sum of closed stalls only; getTotalBufferingTime adds the open one on top.
     */
    private long totalBufferingTime;
    private long packetReadLoops;
    private long videoAbandonCount;
    private long videoAbandonSize;
    private long audioAbandonCount;
    private long audioAbandonSize;
    private long audioCachedPackets;
    private long audioCachedBytes;
    private float videoDecodeFps;
    // when the player was prepared and the first video and audio frames were rendered
    public long preparedTime;
    public long videoRenderStartTime;
    public long audioRenderStartTime;
    public int bufferingCount;
    // the connection: dns look-up, tcp connect, the server's address and the bytes received
    public String dnsHost;
    public long dnsStartTime;
    public long dnsEndTime;
    public boolean dnsOk;
    public long tcpConnectTime;
    public boolean tcpConnectOk;
    public String serverIp;
    public long receivedBytes;
    // live delay from the encode times the stream carries in its SEI messages
    public long firstSeiTime;
    public long firstEncodeTime;
    public int seiCount;
    public long liveDelay;
    public long averageDelay;
    public int delaySampleCount;
    public long initialDelay;
    public long avcStartTime;
    public long iFrameTime;

    /**
     * Runs reset so a new object starts with empty strings and qualityLevel Unknown rather than
     * nulls.
     */
    public KewlPlayerVideoPlayStats() {
        super();
        this.reset();
    }

    /**
     * Prepares the object for a new session; because a stopped session ignores onStart, reset must
     * run before the same object can start again.
     */
    public final void reset() {
        this.startTime = 0;
        this.prepareStartTime = 0;
        this.firstFrameTime = 0;
        this.firstFrameDelay = 0;
        this.firstFrameTimestamp = 0;
        this.totalBufferingTime = 0;
        this.bufferingStartTime = 0;
        this.userStopTime = 0;
        this.stopTime = 0;
        this.packetReadLoops = 0;
        this.packetReadTries = 0;
        this.videoPacketCount = 0;
        this.videoPacketSize = 0;
        this.videoAbandonCount = 0;
        this.videoAbandonSize = 0;
        this.audioPacketCount = 0;
        this.audioPacketSize = 0;
        this.audioAbandonCount = 0;
        this.audioAbandonSize = 0;
        this.readEagainCount = 0;
        this.firstVideoPacketTime = 0;
        this.firstAudioPacketTime = 0;
        this.downloadStartTime = 0;
        this.errorOccurred = false;
        this.tcpBytesReceived = 0;
        this.url = "";
        this.serverAddress = "";
        this.isCached = false;
        this.dnsTime = 0;
        this.connectTime = 0;
        this.bufferingTimeWhenStop = 0;
        this.firstKeyframeDecodedTime = 0;
        this.lastKeyframeDecodedTime = 0;
        this.firstKeyframeDelay = 0;
        this.keyframeCount = 0;
        this.totalKeyframeDelay = 0;
        this.avgKeyframeDelay = (double)0;
        this.rtmpFirstVideoPacketTime = 0;
        this.rtmpFirstAudioPacketTime = 0;
        this.rtmpConnectTime = 0;
        this.videoCachedDuration = 0;
        this.videoCachedPackets = 0;
        this.videoCachedBytes = 0;
        this.audioCachedDuration = 0;
        this.audioCachedPackets = 0;
        this.audioCachedBytes = 0;
        this.videoDecodeFps = 0f;
        this.videoOutputFps = 0f;
        this.qualityLevel = VideoQualityUrl.QualityLevel.Unknown;
        this.preparedTime = 0;
        this.videoRenderStartTime = 0;
        this.audioRenderStartTime = 0;
        this.bufferingCount = 0;
        this.dnsHost = "";
        this.dnsStartTime = 0;
        this.dnsEndTime = 0;
        this.dnsOk = false;
        this.tcpConnectTime = 0;
        this.tcpConnectOk = false;
        this.serverIp = "";
        this.receivedBytes = 0;
        this.firstSeiTime = 0;
        this.firstEncodeTime = 0;
        this.seiCount = 0;
        this.liveDelay = 0;
        this.averageDelay = 0;
        this.delaySampleCount = 0;
        this.initialDelay = 0;
        this.avcStartTime = 0;
        this.iFrameTime = 0;
    }

    /**
     * Stamps the start only once per session: the call is ignored when stopped or when startTime
     * is already set, so repeated calls keep the first time.
     */
    public final void onStart() {
        if(!(this.isStopped())) {
            if(!(this.isStarted())) {
                this.startTime = SystemClock.elapsedRealtime();
                this.startTimestamp = System.currentTimeMillis();
                StringBuilder message = new StringBuilder("start. t:");
                message.append(this.startTime);
            }
        }
    }

    /**
     * Closes the open stall only between start and stop and after the first frame. With skip true
     * the stall stays open and keeps counting in getTotalBufferingTime. Example: a stall from
     * 10000 to now 10750 adds 750 ms and clears bufferingStartTime.
     */
    public final void onBufferingEnd(boolean skip) {
        if(!(this.isStopped()) && this.isStarted() && this.hasFirstFrame()) {
            if(skip) {
                return;
            }
            if(this.bufferingStartTime > 0) {
                // The duration runs to now, so the stall ends at the moment this call arrives.
                long duration = SystemClock.elapsedRealtime() - this.bufferingStartTime;
                this.totalBufferingTime += duration;
                this.bufferingStartTime = 0;
                StringBuilder message = new StringBuilder("buffering end. duration:");
                message.append(duration);
                message.append(", total buffering time:");
                message.append(this.totalBufferingTime);
            }
        }
    }

    /**
     * Stamps the user's stop and closes any open stall at that instant, without needing a first
     * frame. For example, a stall from 5000 with a stop at 5600 sets bufferingTimeWhenStop to 600
     * and adds 600 to the total. Ignored before start or once stopped.
     */
    public final void onUserStop() {
        if(!(this.isStopped())) {
            if(this.isStarted()) {
                this.userStopTime = SystemClock.elapsedRealtime();
                StringBuilder message = new StringBuilder("user stop. t:");
                message.append(this.userStopTime);
                message.append(", since_start:");
                message.append(this.userStopTime - this.startTime);
                if(this.bufferingStartTime > 0) {
                    long duration = this.userStopTime - this.bufferingStartTime;
                    this.bufferingTimeWhenStop = duration;
                    long total = this.totalBufferingTime += duration;
                    this.bufferingStartTime = 0;
                    StringBuilder bufferingMessage = new StringBuilder("buffering end. duration:");
                    bufferingMessage.append(duration);
                    bufferingMessage.append(", total buffering time:");
                    bufferingMessage.append(total);
                }
            }
        }
    }

    /**
     * Same stall accounting as onUserStop but stamps stopTime instead; only the first of the two
     * stop methods takes effect, since the second sees isStopped.
     */
    public final void onStop() {
        if(!(this.isStopped())) {
            if(this.isStarted()) {
                this.stopTime = SystemClock.elapsedRealtime();
                if(this.bufferingStartTime > 0) {
                    long duration = this.stopTime - this.bufferingStartTime;
                    this.bufferingTimeWhenStop = duration;
                    long total = this.totalBufferingTime += duration;
                    this.bufferingStartTime = 0;
                    StringBuilder message = new StringBuilder("buffering end. duration:");
                    message.append(duration);
                    message.append(", total buffering time:");
                    message.append(total);
                }
            }
        }
    }

    /**
     * Consulted by onStart and every stop and buffering method, which keeps the stopped state in
     * force until reset.
     */
    public final boolean isStopped() {
        return this.userStopTime > 0 || this.stopTime > 0;
    }

    /**
     * Started means startTime is non-zero; onBufferingEnd, both stop methods and
     * getTotalBufferingTime require it.
     */
    public final boolean isStarted() {
        return this.startTime > 0;
    }

    /**
     * A stall is open from the buffering start until onBufferingEnd, onUserStop or onStop.
     */
    public final boolean isBuffering() {
        return this.bufferingStartTime > 0;
    }

    /**
     * firstFrameTime is only reset here; a non-zero value comes from callers.
     */
    final boolean hasFirstFrame() {
        return this.firstFrameTime > 0;
    }

    /**
     * Ignores a null player. Each counter is overwritten only when the player reports a non-zero
     * value, so a zero from a later read never erases an earlier value.
     */
    public final void updateFromPlayer(IjkMediaPlayer player) {
        if(player == null) {
            return;
        }

        if(player.getPacketReadLoops() != 0) {
            this.packetReadLoops = player.getPacketReadLoops();
        }

        if(player.getPacketReadTries() != 0) {
            this.packetReadTries = player.getPacketReadTries();
        }

        // Example: a read reporting 1200 packets followed by one reporting 0 leaves
        // videoPacketCount at 1200.
        if(player.getVideoPacketCount() != 0) {
            this.videoPacketCount = player.getVideoPacketCount();
        }

        if(player.getVideoPacketSize() != 0) {
            this.videoPacketSize = player.getVideoPacketSize();
        }

        if(player.getVideoPacketAbandonCount() != 0) {
            this.videoAbandonCount = player.getVideoPacketAbandonCount();
        }

        if(player.getVideoPacketAbandonSize() != 0) {
            this.videoAbandonSize = player.getVideoPacketAbandonSize();
        }

        if(player.getAudioPacketCount() != 0) {
            this.audioPacketCount = player.getAudioPacketCount();
        }

        if(player.getAudioPacketSize() != 0) {
            this.audioPacketSize = player.getAudioPacketSize();
        }

        if(player.getAudioPacketAbandonCount() != 0) {
            this.audioAbandonCount = player.getAudioPacketAbandonCount();
        }

        if(player.getAudioPacketAbandonSize() != 0) {
            this.audioAbandonSize = player.getAudioPacketAbandonSize();
        }

        if(player.getReadEAGAIN() != 0) {
            this.readEagainCount = player.getReadEAGAIN();
        }

        if(player.getVideoCachedDuration() != 0) {
            this.videoCachedDuration = player.getVideoCachedDuration();
        }

        if(player.getVideoCachedPackets() != 0) {
            this.videoCachedPackets = player.getVideoCachedPackets();
        }

        if(player.getVideoCachedBytes() != 0) {
            this.videoCachedBytes = player.getVideoCachedBytes();
        }

        if(player.getAudioCachedDuration() != 0) {
            this.audioCachedDuration = player.getAudioCachedDuration();
        }

        if(player.getAudioCachedPackets() != 0) {
            this.audioCachedPackets = player.getAudioCachedPackets();
        }

        if(player.getAudioCachedBytes() != 0) {
            this.audioCachedBytes = player.getAudioCachedBytes();
        }

        if(player.getVideoDecodeFramesPerSecond() != 0f) {
            this.videoDecodeFps = player.getVideoDecodeFramesPerSecond();
        }

        if(player.getVideoOutputFramesPerSecond() != 0f) {
            this.videoOutputFps = player.getVideoOutputFramesPerSecond();
        }

        this.logStats();
    }

    private void logStats() {
        new StringBuilder("read loops:").append(this.packetReadLoops);
        new StringBuilder("read tries:").append(this.packetReadTries);
        new StringBuilder("packet count:").append(this.videoPacketCount + this.audioPacketCount);
        new StringBuilder("packet size:").append(this.videoPacketSize + this.audioPacketSize);
        new StringBuilder("abandon packet count:").append(this.videoAbandonCount + this.audioAbandonCount);
        new StringBuilder("abandon packet size:").append(this.videoAbandonSize + this.audioAbandonSize);
        new StringBuilder("video packet count:").append(this.videoPacketCount);
        new StringBuilder("video packet size:").append(this.videoPacketSize);
        new StringBuilder("video abandon packet count:").append(this.videoAbandonCount);
        new StringBuilder("video abandon packet size:").append(this.videoAbandonSize);
        new StringBuilder("audio packet count:").append(this.audioPacketCount);
        new StringBuilder("audio packet size:").append(this.audioPacketSize);
        new StringBuilder("audio abandon packet count:").append(this.audioAbandonCount);
        new StringBuilder("audio abandon packet size:").append(this.audioAbandonSize);
        new StringBuilder("EAGAIN:").append(this.readEagainCount);
        new StringBuilder("first video packet:").append(this.firstVideoPacketTime);
        new StringBuilder("first audio packet:").append(this.firstAudioPacketTime);
        new StringBuilder("buffering time when stop:").append(this.bufferingTimeWhenStop);
        new StringBuilder("first keyframe decoded:").append(this.firstKeyframeDecodedTime);
        new StringBuilder("keyframe count:").append(this.keyframeCount);
        new StringBuilder("keyframe delay ms (avg):").append(Math.round(this.avgKeyframeDelay));
        new StringBuilder("keyframe delay ms (1st):").append(this.firstKeyframeDelay);
        new StringBuilder("rtmp 1st video packet:").append(this.rtmpFirstVideoPacketTime);
        new StringBuilder("rtmp 1st audio packet:").append(this.rtmpFirstAudioPacketTime);
        // The download window runs from downloadStartTime to now, or to the later stop time once
        // stopped; a missing start, or an end not after it, gives 0 and both speeds read N/A.
        long downloadStart = this.downloadStartTime;
        long endTime = !this.isStopped() ? SystemClock.elapsedRealtime() : Math.max(this.userStopTime, this.stopTime);
        long elapsed = downloadStart <= 0 || endTime <= downloadStart ? 0 : endTime - downloadStart;
        StringBuilder packetSpeedMessage = new StringBuilder("download speed (from packets):");
        // Packet bytes times 1000 over elapsed ms gives bytes per second: 2,000,000 bytes over
        // 4000 ms gives 500000.
        Object packetSpeed = elapsed > 0 ? Long.valueOf((this.videoPacketSize + this.audioPacketSize) * 1000 / elapsed) : "N/A";
        packetSpeedMessage.append(packetSpeed);
        packetSpeedMessage.append(" bps");
        StringBuilder tcpSpeedMessage = new StringBuilder("download speed (from tcp):");
        // Same rate computed from tcpBytesReceived, which only reset writes here, so it reads 0
        // unless a caller fills it.
        Object tcpSpeed = elapsed > 0 ? Long.valueOf(this.tcpBytesReceived * 1000 / elapsed) : "N/A";
        tcpSpeedMessage.append(tcpSpeed);
        tcpSpeedMessage.append(" bps");
    }

    /**
     * While started and not stopped, adds the open stall measured up to now to the closed total;
     * after a stop, the stop methods have already folded it in. Example: a total of 1200 with a
     * stall open since 9000 and now 9500 gives 1700.
     */
    public final long getTotalBufferingTime() {
        return (this.isStarted() && !this.isStopped() && this.bufferingStartTime > 0 ? SystemClock.elapsedRealtime() - this.bufferingStartTime : 0L) + this.totalBufferingTime;
    }
}
