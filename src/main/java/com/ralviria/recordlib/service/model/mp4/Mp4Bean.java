package com.ralviria.recordlib.service.model.mp4;

import java.io.Serializable;

/**
 * One cached recording: the file (path + name), its aspect, the tag it was made for, and its
 * upload state and start time. Kept in the cache list on disk.
 */
public class Mp4Bean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String path;
    public int width;
    public int height;
    public String tagName;
    public int state;
    public long uploadBegTime;
}
