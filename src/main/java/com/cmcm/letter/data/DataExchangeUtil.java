/*
 * Passes an ArrayList between callers through a static concurrent map. stashList stores the list
 * and returns a generated key, and takeList returns the list for that key and removes the entry.
 */
package com.cmcm.letter.data;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DataExchangeUtil {

    private static ConcurrentHashMap<String, ArrayList> pendingLists
            = new ConcurrentHashMap<String, ArrayList>();

    public static String stashList(ArrayList items) {
        int i = 0;
        String key;
        boolean containsKey;
        // up to five attempts to find a free key
        do {
            int rand = (int) (Math.random() * 100000);
            // The key is the elapsed-realtime nanoseconds plus a random value from 0 to 99,999, as
            // a decimal string.
            key = String.valueOf(SystemClock.elapsedRealtimeNanos() + rand);
            containsKey = pendingLists.containsKey(key);
            if (!containsKey) {
                pendingLists.put(key, items);
            }
        } while (++i < 5 && containsKey);
        return key;
    }

    public static ArrayList takeList(String id) {
        ArrayList list = pendingLists.get(id);
        // Because of the removal, a second take with the same key, or a take with an unknown key,
        // returns null.
        pendingLists.remove(id);
        return list;
    }
}
