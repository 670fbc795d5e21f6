package com.cm.specifictracer;

import android.content.ContentValues;

/**
 * One impression or action of a resource, as the event report sends it: its columns in values
 * and the key (rid + resource id) that keeps one impression from being counted twice.
 */
public class TracerEvent {
    public ContentValues values = new ContentValues();
    public String key;

    public void put(String name, String value) {
        values.put(name, value);
    }

    public void put(String name, int value) {
        values.put(name, value);
    }

    public void put(String name, long value) {
        values.put(name, value);
    }
}
