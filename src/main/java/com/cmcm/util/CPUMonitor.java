/*
 * Samples system-wide and own-process CPU usage every five seconds on the background thread's
 * handler. The first getInstance call creates the single instance, marks it running and posts
 * updateTask. Each run reads /proc/stat and /proc/self/stat and turns the cumulative tick counts
 * into differences against the previous sample. It then writes the two percentages into
 * cpuPercentage while holding the write lock. Readers can take the read lock of lock to see both
 * percentages from the same sample.
 */
package com.cmcm.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CPUMonitor {
    private static CPUMonitor instance = null;
    private static final Object instanceLock = new Object();

    /** guards the statistics below while they are updated */
    public ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Cumulative tick counters from the previous sample. They start at 0, so the first sample's
     * differences cover all the time since boot.
     */
    private long lastTotalTime = 0;
    private long lastIdleTime = 0;
    private long lastSelfTime = 0;

    /**
     * Tick differences between the last two samples. They are reset to 0 at the start of each
     * update, so a failed parse yields 0%.
     */
    private long totalDiff = 0;
    private long idleDiff = 0;
    private long selfDiff = 0;
    public CPUPercentage cpuPercentage = new CPUPercentage();

    public static class CPUPercentage {
    	/** cpuPercent为系统CPU占用，myCpuPercent为本进程CPU占用 */
        public float cpuPercent = 0;
        public float myCpuPercent = 0;
    }

    private AtomicBoolean running = new AtomicBoolean(false);
    private Runnable updateTask = new Runnable() {
        @Override
        public final void run() {
            // Drops any other pending copy of this task, so only one five-second chain is kept.
            BackgroundThread.getHandler().removeCallbacks(this);
            if (!CPUMonitor.this.running.get()) {
                return;
            }

            long total, idle, mine;

            CPUMonitor.this.lock.writeLock().lock();

            totalDiff = 0;
            idleDiff = 0;
            selfDiff = 0;

            List<String> entries = readLines(new File("/proc/stat"), 10);
            for (String line : entries) {
                line = line.toLowerCase();
                if (!line.startsWith("cpu")) {
                    continue;
                }

                String[] toks = line.split("\\s+");
                if (toks.length < 8) {
                    continue;
                }

                // Only the aggregate line "cpu" is used. Per-core lines such as cpu0 are skipped,
                // and the loop stops after the aggregate line.
                if (!toks[0].equals("cpu")) {
                    continue;
                }

                try {
                    long u = Long.valueOf(toks[1].toString().trim());
                    long n = Long.valueOf(toks[2].toString().trim());
                    long s = Long.valueOf(toks[3].toString().trim());
                    long i = Long.valueOf(toks[4].toString().trim());
                    long io = Long.valueOf(toks[5].toString().trim());
                    long irq = Long.valueOf(toks[6].toString().trim());
                    long softirq = Long.valueOf(toks[7].toString().trim());

                    // Columns 1 to 7 are user, nice, system, idle, iowait, irq and softirq. Idle
                    // time counts idle plus iowait.
                    total = u + n + s + i + io + irq + softirq;
                    idle = i + io;

                    totalDiff = total - lastTotalTime;
                    idleDiff = idle - lastIdleTime;

                    lastTotalTime = total;
                    lastIdleTime = idle;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }

            entries = readLines(new File("/proc/self/stat"), 1);
            if (entries.size() > 0) {
                String stat = entries.get(0);
                String[] toks = stat.split("\\s+");
                if (toks.length >= 15) {
                    try {
                        // Fields 13 and 14 of /proc/self/stat are the process's user and system
                        // ticks.
                        mine = Long.valueOf(toks[13]) + Long.valueOf(toks[14]);
                        selfDiff = mine - lastSelfTime;
                        lastSelfTime = mine;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            // For example, totalDiff 500 and idleDiff 400 give 20%, and selfDiff 50 gives
            // myCpuPercent 10%. Both are shares of all cores together, because the aggregate line
            // sums them.
            cpuPercentage.cpuPercent = (totalDiff != 0 ? (totalDiff - idleDiff) * 100.0f / totalDiff : 0);
            cpuPercentage.myCpuPercent = totalDiff != 0 ? selfDiff * 100.0f / totalDiff : 0;

            new StringBuilder("updated: diff=").append(totalDiff)
                .append(", idle_diff=").append(idleDiff)
                .append(", me_diff=").append(selfDiff)
                .append(", cpu%=").append(cpuPercentage.cpuPercent)
                .append("my_cpu%=").append(cpuPercentage.myCpuPercent);

            CPUMonitor.this.lock.writeLock().unlock();

            // The task reschedules itself only while running is still true.
            if (CPUMonitor.this.running.get()) {
                BackgroundThread.getHandler().postDelayed(this, 5000);
            }
        }
        
        // Returns up to maxLines non-empty lines, or all of them when maxLines is 0 or less. On an
        // error it returns the lines read so far.
        private List<String> readLines(File file, int maxLines) {
            List<String> results = new ArrayList<String>();
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String line;
                int lineCount = 0;
                while (maxLines <= 0 || lineCount < maxLines) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!TextUtils.isEmpty(line)) {
                        results.add(line);
                        lineCount++;
                    }
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }
    };

    public static CPUMonitor getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new CPUMonitor();
                instance.running.set(true);
                BackgroundThread.getHandler().post(instance.updateTask);
            }
            return instance;
        }
    }

}
