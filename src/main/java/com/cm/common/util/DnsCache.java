/*
 * Keeps a map from lowercased host names to resolved addresses, and lookups read that map without
 * blocking. resolve queues a lookup on a two-thread scheduler, which stores the result when it
 * succeeds. A periodic task re-resolves every cached host every 30 seconds. getAddressAsLong and
 * getHostAddress only read the map, so they return 0 or "" until a lookup for that host has
 * completed.
 */
package com.cm.common.util;

import android.text.TextUtils;

import java.net.InetAddress;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DnsCache {
    private static DnsCache instance;
    private static final Object lock = new Object();

    /**
     * Runs after the field initializers, so refreshTask and cache already exist when the refresh
     * is scheduled; if the scheduler rejects it, no periodic refresh happens.
     */
    public DnsCache() {
        scheduler = Executors.newScheduledThreadPool(2);
        try {
            scheduler.scheduleAtFixedRate(refreshTask, 30000L, 30000L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Goes through AbstractMap so the call does not bind to ConcurrentHashMap.keySet()'s newer return type
            for (String host : ((AbstractMap<String, InetAddress>) cache).keySet()) {
                // forceRefresh is true so hosts already present are looked up again rather than
                // skipped.
                resolve(host, true);
            }
        }
    };

    /**
     * resolve and getCachedAddress lowercase the host before using it as a key, so "Example.COM"
     * and "example.com" share one entry.
     */
    public ConcurrentHashMap<String, InetAddress> cache = new ConcurrentHashMap<String, InetAddress>();

    final class HostResolver implements Runnable {
        private String host;

        public HostResolver(final String host) {
            this.host = host;
        }

        @Override
        public final void run() {
            if (!TextUtils.isEmpty(host)) {
                InetAddress address = null;
                // Retries only when the lookup throws, at most three times
                for (int i = 0; i < 3; i++) {
                    try {
                        address = InetAddress.getByName(host);
                        if (address != null) {
                            // A failed lookup leaves any earlier entry in place, so a host keeps
                            // its last resolved address.
                            cache.put(host, address);
                        }
                        break;
                    } catch (Exception e) {
                    }
                }
                StringBuilder sb = new StringBuilder();
                String result = "failed: " + host;
                if (address != null) {
                    result = host + " -> " + address.getHostAddress();
                    sb.append("updated: ");
                }
                sb.append(result);
            }
        }
    }

    public final void resolve(final String host, final boolean forceRefresh) {
        if (!TextUtils.isEmpty(host)) {
            String hostLowerCase = host.toLowerCase();
            // Without forceRefresh, a host already in the map is not looked up again.
            if (forceRefresh || !cache.containsKey(hostLowerCase)) {
                HostResolver hostResolver = new HostResolver(hostLowerCase);
                scheduler.execute(hostResolver);
            }
        }
    }

    private InetAddress getCachedAddress(final String host) {
        return TextUtils.isEmpty(host) ? null : cache.get(host.toLowerCase());
    }

    public final long getAddressAsLong(final String host) {
        long result = 0;
        InetAddress inetAddress = getCachedAddress(host);
        if (inetAddress != null) {
            byte[] addressBytes = inetAddress.getAddress();
            // Only 4-byte (IPv4) addresses are packed; IPv6 or uncached hosts return 0.
            if (addressBytes.length == 4) {
                for (int i = 0; i < 4; i++) {
                    result <<= 8;
                    result += (((int) addressBytes[i]) & 0xFF);
                }
            }
        }
        return result;
    }

    public final String getHostAddress(final String host) {
        String hostAddress = "";
        InetAddress inetAddress = getCachedAddress(host);
        if (inetAddress != null) {
            hostAddress = inetAddress.getHostAddress();
        }
        return hostAddress;
    }

    public ScheduledExecutorService scheduler;

    /**
     * Creates the shared instance lazily under lock so concurrent first calls build only one.
     */
    public static DnsCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new DnsCache();
            }
            return instance;
        }
    }

}
