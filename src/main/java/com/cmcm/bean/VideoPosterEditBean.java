/*
 * A serializable poster item with download and unzip paths and a string state from the STATE_
 * constants. Two items count as the same when they share a non-empty index.
 */
package com.cmcm.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class VideoPosterEditBean implements Serializable {

    public static final String STATE_IDLE = "idle";
    public static final String STATE_DOWNLOADING = "downloading";
    public static final String STATE_UNZIP_SUCCESS = "unzip_success";
    public static final String STATE_UNZIP_ERROR = "unzip_error";
    public static final String STATE_DOWNLOAD_ERROR = "download_error";
    public String index;
    public String name;
    public String url;
    public String image;
    public String unZipPath;
    public String zipPath;
    public String state = STATE_IDLE;
    public boolean hasTitle;

    @Override
    public boolean equals(Object o) {

        // Compares only index. If either index is null or empty the result is false, even when
        // both are empty.
        if (o instanceof VideoPosterEditBean) {
            VideoPosterEditBean item = (VideoPosterEditBean) o;

            if (!TextUtils.isEmpty(index) && !TextUtils.isEmpty(item.index)
                && index.equals(item.index)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only index, so two items that are equal by index share a hash. A null index hashes
        // to 0.
        return index == null ? 0 : index.hashCode();
    }
}
