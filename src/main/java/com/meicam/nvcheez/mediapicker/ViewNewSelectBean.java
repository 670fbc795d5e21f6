/*
 * Carries the data of one video the user can pick. Each accessor only stores or returns its field
 * without checks, so nulls and zeros are kept as given.
 */
package com.meicam.nvcheez.mediapicker;

import android.graphics.Bitmap;

/**
 * A video of the gallery the user can pick: its file, length (ms), size and thumbnail.
 */
public class ViewNewSelectBean {
    private String path;
    private long duration;
    /**
     * Width and height stay 0 until set; nothing here reads them from the file.
     */
    private int width;
    private int height;
    private String thumbPath;
    /**
     * Independent of thumbPath; either may be set without the other.
     */
    private Bitmap bitmap;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
