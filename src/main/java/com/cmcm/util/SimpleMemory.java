package com.cmcm.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Keys remembered for the life of the process (e.g. "a report for this user was sent"), so an
 * action is done once per run. Nothing is written to storage.
 */
public class SimpleMemory {

    private static final SimpleMemory instance = new SimpleMemory();

    private final Set<String> keys = new HashSet<>();

    private SimpleMemory() {
    }

    public static SimpleMemory getInstance() {
        return instance;
    }

    public synchronized void add(String key) {
        keys.add(key);
    }

    public synchronized boolean contains(String key) {
        return keys.contains(key);
    }

    public boolean has(String key) {
        return contains(key);
    }
}
