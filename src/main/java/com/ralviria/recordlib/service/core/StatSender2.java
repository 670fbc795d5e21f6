/*
 * Counts FLV packets and bytes as they are added to, sent by or dropped from the sender, split
 * into video and audio. The public totals only grow; the plog_ counters keep the amounts since the
 * last report. Each add, sent or drop call runs triggerLogTimer, which at most once every 2000 ms
 * logs the plog_ counters and the sender's pool packet count through KewlLiveLogger and then
 * zeroes them. start sets the timing base that getAllTime and the first report use.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.KewlLiveLogger;

public class StatSender2 {

    /**
     * Running totals, never reset in this class; updated only inside the synchronized add, sent
     * and drop methods.
     */
    public volatile int v_sent_pack = 0;
    public volatile int v_sent_size = 0;
    public volatile int v_drop_pack = 0;
    public volatile int v_drop_size = 0;
    public volatile int v_add_pack = 0;
    public volatile int v_add_size = 0;

    public volatile int a_sent_pack = 0;
    public volatile int a_sent_size = 0;
    public volatile int a_drop_pack = 0;
    public volatile int a_drop_size = 0;
    public volatile int a_add_pack = 0;

    public volatile int frame_audio = 0;
    public volatile int video_byte_count = 0;
    public volatile int audio_byte_count = 0;

    /**
     * Wall-clock times in milliseconds; getAllTime and getConnTime subtract these, and both return
     * 0 until end or endConnect is called, because start and startConnect set both ends to the
     * same time.
     */
    private long tickStart = 0;
    private long tickEnd = 0;
    private long tickStartConnection = 0;
    private long tickEndConnection = 0;
    private long lastLogTick = 0;
    /**
     * Counts for the current reporting window; triggerLogTimer writes them out and sets them back
     * to 0.
     */
    private long plog_v_add_size = 0L;
    private long plog_a_add_size = 0L;
    private long plog_v_add_pack = 0L;
    private long plog_a_add_pack = 0L;
    private long plog_v_sent_size = 0L;
    private long plog_v_sent_pack = 0L;
    private long plog_v_drop_pack = 0L;
    private long plog_v_drop_size = 0L;
    private long plog_a_sent_size = 0L;
    private long plog_a_sent_pack = 0L;
    private long plog_a_drop_pack = 0L;
    private long plog_a_drop_size = 0L;
    private KsyRecordSender mKsySender;

    public StatSender2(KsyRecordSender sender) {
        this.mKsySender = sender;
    }

    /**
     * Also sets lastLogTick, so the first report comes at least 2000 ms after start.
     */
    synchronized public void start() {
        lastLogTick = tickEnd = tickStart = System.currentTimeMillis();
    }

    synchronized public void end() {
        tickEnd = System.currentTimeMillis();
    }

    public long getAllTime() {
        long lg = tickEnd;
        lg = lg - tickStart;
        return lg;
    }

    public long getConnTime() {
        long lg = tickEndConnection;
        lg = lg - tickStartConnection;
        return lg;
    }

    public void startConnect() {
        tickStartConnection = System.currentTimeMillis();
        tickEndConnection = tickStartConnection;
    }

    public void endConnect() {
        tickEndConnection = System.currentTimeMillis();
    }

    // 11: 视频包, 12: 音频包
    synchronized public void sent(KSYFlvData data) {
        // Null packets are ignored; packets of other types change no counter but still trigger the
        // log check.
        if (data == null) {
            return;
        }
        if (data.type == 11) {
            plog_v_sent_size += data.size;
            plog_v_sent_pack++;
            v_sent_pack++;
            v_sent_size += data.size;
        } else if (data.type == 12) {
            a_sent_pack++;
            a_sent_size += data.size;
            plog_a_sent_pack++;
            plog_a_sent_size += data.size;
        }
        triggerLogTimer();
    }

    synchronized public void drop(KSYFlvData dp) {
        if (dp == null) {
            return;
        }
        if (dp.type == 11) {
            v_drop_pack++;
            v_drop_size += dp.size;
            plog_v_drop_pack++;
            plog_v_drop_size += dp.size;
        } else if (dp.type == 12) {
            a_drop_pack++;
            a_drop_size += dp.size;
            plog_a_drop_pack++;
            plog_a_drop_size += dp.size;
        }
        triggerLogTimer();
    }

    synchronized public void add(KSYFlvData dp) {
        if (dp == null) {
            return;
        }
        if (dp.type == 11) {
            plog_v_add_size += dp.size;
            plog_v_add_pack++;
            v_add_pack++;
            v_add_size += dp.size;
        } else if (dp.type == 12) {
            plog_a_add_size += dp.size;
            plog_a_add_pack++;
            a_add_pack++;
        }
        triggerLogTimer();
    }

    /**
     * Called from the synchronized add, sent and drop methods, so the lock is already held on
     * those paths; the time check itself runs before the synchronized block.
     */
    public void triggerLogTimer() {
        long nowt = System.currentTimeMillis();
        if (nowt < (lastLogTick + 2000)) {
            return;
        }
        lastLogTick = nowt;
        // The pool packet count is read from the sender before the report is built, so it can
        // differ from the counters.
        long left_pack = mKsySender.getPoolPackNumber();
        synchronized (this) {
            StringBuilder builder = new StringBuilder();
            builder.append("SendStat");
            builder.append(": leftpack:");
            builder.append(left_pack);
            builder.append("-vas:");
            builder.append(plog_v_add_size);
            builder.append("-vap:");
            builder.append(plog_v_add_pack);
            builder.append("-aas:");
            builder.append(plog_a_add_size);
            builder.append("-aap:");
            builder.append(plog_a_add_pack);

            builder.append("-vss:");
            builder.append(plog_v_sent_size);
            builder.append("-vsp:");
            builder.append(plog_v_sent_pack);
            builder.append("-ass:");
            builder.append(plog_a_sent_size);
            builder.append("-asp:");
            builder.append(plog_a_sent_pack);

            builder.append("-vds:");
            builder.append(plog_v_drop_size);
            builder.append("-vdp:");
            builder.append(plog_v_drop_pack);
            builder.append("-ads:");
            builder.append(plog_a_drop_size);
            builder.append("-adp:");
            builder.append(plog_a_drop_pack);
            builder.append("-");

            String report_stat = builder.toString();
            // Reset right after the report is built, so each report holds only the amounts since
            // the previous one.
            plog_v_add_size = 0L;
            plog_a_add_size = 0L;
            plog_v_add_pack = 0L;
            plog_a_add_pack = 0L;
            plog_v_sent_size = 0L;
            plog_v_sent_pack = 0L;
            plog_v_drop_pack = 0L;
            plog_v_drop_size = 0L;
            plog_a_sent_size = 0L;
            plog_a_sent_pack = 0L;
            plog_a_drop_pack = 0L;
            plog_a_drop_size = 0L;
            KewlLiveLogger.log(report_stat);
        }
    }
}
