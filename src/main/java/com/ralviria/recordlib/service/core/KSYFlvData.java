package com.ralviria.recordlib.service.core;

/**
 * One FLV tag waiting to be sent: its bytes, size, decoding time (ms), tag type (8 audio... 11
 * video, 12 audio as the sources set them) and the NALU type of a video frame.
 */
public class KSYFlvData {
    public byte[] byteBuffer;
    public int size;
    public int dts;
    public int type;
    public int frameType;
}
