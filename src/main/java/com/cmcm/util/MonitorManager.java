/*
 * Keeps a lazily created single instance holding one list of IMonitor callbacks per channel, and
 * delivers an event object to every monitor of one channel. Each public method checks the channel
 * against channelCount and then locks only that channel's list, so registration and delivery on
 * one channel are serialized while channels do not block each other.
 */
package com.cmcm.util;

import java.util.ArrayList;

public class MonitorManager {
    private static MonitorManager instance = null;

    public static int channelCount = 1;
    // 默认通道
    public static final int defaultChannel = 0;
    // 额外的通道
    public static final int extraChannel = channelCount++;


    public static synchronized MonitorManager getInstance() {
        if (instance == null) {
            instance = new MonitorManager();
        }
        return instance;
    }

    /**
     * Returns false for an out-of-range channel or for a monitor already on that channel, compared
     * by identity; true once inserted.
     */
    public final boolean addMonitor(int channel, IMonitor monitor) {
        if (channel < 0 || channel >= channelCount) {
            return false;
        }
        ArrayList<MonitorEntry> listeners = this.listeners.get(channel);

        synchronized (listeners) {
            // the new monitor goes before every entry whose priority is at most the default one
            int start = listeners.size();

            for (int i = start - 1; i >= 0; --i) {
                MonitorEntry entry = listeners.get(i);
                if (entry.monitor == monitor) {
                    return false;    // already registered
                }
                // Every entry starts at the default priority, so with none changed start reaches
                // 0; registering A, then B, then C leaves the list as C, B, A.
                if (1342177279 >= entry.priority) {
                    start--;
                }
            }

            MonitorEntry newEntry = new MonitorEntry(monitor);
            listeners.add(start, newEntry);
            return true;
        }
    }

    /**
     * Matches by identity; addMonitor's duplicate check leaves at most one match per channel.
     */
    public final boolean removeMonitor(int channel, IMonitor monitor) {
        if (channel < 0 || channel >= channelCount) {
            return false;
        }
        ArrayList<MonitorEntry> listeners = this.listeners.get(channel);

        synchronized (listeners) {
            for (int i = 0, end = listeners.size(); i < end; ++i) {
                MonitorEntry entry = listeners.get(i);

                if (entry.monitor == monitor) {
                    listeners.remove(i);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Calls from the end backwards, so in the example above A, B and C run in registration order,
     * each receiving the channel as its action argument. The lock is held through every callback,
     * their return values are ignored, and 0 is returned even for an unknown channel.
     */
    public final int dispatch(int channel, Object param) {
        if (channel >= 0 && channel < channelCount) {
            ArrayList<MonitorEntry> listeners = this.listeners.get(channel);
            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    for (int i = listeners.size() - 1; i >= 0; --i) {
                        listeners.get(i).monitor.onEvent(channel, param);

                    }
                }
            }
        }
        return 0;
    }

    public interface IMonitor {
        int onEvent(int action, Object param);
    }


    private ArrayList<ArrayList<MonitorEntry>> listeners = new ArrayList<ArrayList<MonitorEntry>>(channelCount);

    private MonitorManager() {
        for (int i = 0; i < channelCount; i++) {
            listeners.add(new ArrayList<MonitorEntry>());
        }
    }


    final static class MonitorEntry {
        public IMonitor monitor;
        public int priority = 1342177279;

        public MonitorEntry(IMonitor monitor) {
            this.monitor = monitor;
        }
    }
}
