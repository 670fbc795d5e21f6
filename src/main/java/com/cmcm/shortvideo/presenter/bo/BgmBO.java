/*
 * Holds one background-music entry: its display text, remote and local file locations and download
 * progress. Entries sort by sortOrder and count as equal when sortOrder, name and fileUrl all
 * match.
 */
package com.cmcm.shortvideo.presenter.bo;

import android.text.TextUtils;

public class BgmBO implements Comparable {
    public static int instanceCount = 0;
    public int sortOrder;
    public String name = "";
    public String feature = "";
    public String filePath = "";
    public String coverUrl = "";
    public String fileUrl = "";
    public String artist = "";
    public String album = "";

    public String lyricUrl = "";

    public String duration = "";
    public String thumbnailUrl = "";
    public boolean downloaded = false;

    // 0: not downloaded, 1: downloaded, 2: downloading, 3: download failed
    public int downloadState = 0;

    @Override
    public int compareTo(Object obj) {
        // Casts the argument to BgmBO, so comparing against another type throws
        // ClassCastException. For example, sortOrder 3 against 5 returns -1, and 5 against 5
        // returns 0.
        if (this.sortOrder > ((BgmBO) obj).sortOrder) {
            return 1;
        }
        return this.sortOrder == ((BgmBO) obj).sortOrder ? 0 : -1;
    }

    public final String getHashKey() {
        // The key is the decimal text of fileUrl's hash, so two entries with different names but
        // the same fileUrl get the same key.
        return "" + this.fileUrl.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (obj instanceof BgmBO) {
    		BgmBO bb = (BgmBO)obj;
    		if (sortOrder == bb.sortOrder && TextUtils.equals(name, bb.name)
    				&& TextUtils.equals(fileUrl, bb.fileUrl)) {
    			return true;
    		}
    	}
    	return false;
    }
}
