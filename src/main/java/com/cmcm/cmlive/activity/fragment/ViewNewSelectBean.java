package com.cmcm.cmlive.activity.fragment;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Selected video: path, thumbnail path, bitmap, size and duration, passed as Serializable (the bitmap is not serialized).
 */
public class ViewNewSelectBean implements Serializable {

    private static final long serialVersionUID = -5102109576617005077L;

    private long _id;
    public String path;
    public String ThumbPath;
    public transient Bitmap bitmap;
    public int width;
    public int height;
    public long duration;
}
