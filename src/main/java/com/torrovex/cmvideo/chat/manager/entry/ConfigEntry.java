/*
 * Settings for a bottom-bar entry, ordered by sortOrder with the lowest first. Comparing one to
 * any other type throws ClassCastException.
 */
package com.torrovex.cmvideo.chat.manager.entry;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Related configuration of entry.
 */
public class ConfigEntry implements Comparable{

    private int rowIndex = 0;
    private int columnIndex = 0;
    View view;
    private int sortOrder;

    public class Id {
    }

    public class Region {
    }

    @Override public int compareTo(@NonNull Object o) {
        ConfigEntry entry = (ConfigEntry) o;
        // Example: sortOrder 3 against 5 gives -1, 5 against 5 gives 0, and 7 against 5 gives 1.
        return sortOrder > entry.sortOrder ? 1 : ((sortOrder < entry.sortOrder ? -1 : 0));
    }
}
