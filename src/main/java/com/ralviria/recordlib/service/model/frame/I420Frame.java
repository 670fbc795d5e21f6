/*
 * Describes a 4:2:0 YUV video frame: its size, per-plane strides, rotation, planar or semi-planar
 * layout, and an id. Setting the width resets every stride: Y and UV to the width, U and V to half
 * of it. Any custom stride must therefore be set after width(). realloc(width, height) sizes the
 * buffer to width * height * 3 / 2 bytes. copy(I420Frame) takes the data through Frame.copy plus
 * all layout fields except the id.
 */
package com.ralviria.recordlib.service.model.frame;

import com.ralviria.recordlib.service.model.base.Frame;

public class I420Frame extends Frame {
    private int mWidth;             // Frame width
    private int mHeight;            // Frame height
    private int mYStride;           // Y plane stride
    private int mUStride;           // U plane stride
    private int mVStride;           // V plane stride
    /**
     * width() sets this to the full width, the byte length of one row of interleaved U and V
     * samples.
     */
    private int mUVStride;
    private int mRotationDegrees;   // Rotation degrees
    private boolean mSemiPlanar;    // UV layout: true for semi-planar, false for planar
    private String mId;
    /**
     * One shared instance built by the no-arg constructor; a change to its fields is seen by every
     * holder.
     */
    public static final I420Frame EOS = new I420Frame();

    public I420Frame(byte[] data, int width, int height,
                     boolean semiPlanar, int rotationDegrees, long timeStamp) {
        super(data, timeStamp, StreamType.VIDEO);
        width(width);
        height(height);
        semiPlanar(semiPlanar);
        rotationDegrees(rotationDegrees);
    }

    public I420Frame() {
        this(null, 0, 0, false, 0, 0L);
    }

    public int width() {
        return mWidth;
    }

    public void width(int width) {
        mWidth = width;
        yStride(width);
        // Integer division, so a width of 641 gives chroma strides of 320.
        int hdw = width/2;
        uStride(hdw);
        vStride(hdw);
        uvStride(width);
    }


    public int height() {
        return mHeight;
    }

    public void height(int height) {
        mHeight = height;
    }

    public boolean semiPlanar() {
        return mSemiPlanar;
    }

    public void semiPlanar(boolean isSemiPlanar) {
        mSemiPlanar = isSemiPlanar;
    }

    public int rotationDegrees() {
        return mRotationDegrees;
    }

    public void rotationDegrees(int degrees) {
        mRotationDegrees = degrees;
    }

    public int yStride() {
        return mYStride;
    }

    public void yStride(int stride) {
        mYStride = stride;
    }

    public int uStride() {
        return mUStride;
    }

    public void uStride(int stride) {
        mUStride = stride;
    }

    public int vStride() {
        return mVStride;
    }

    public void vStride(int stride) {
        mVStride = stride;
    }

    public int uvStride() {
        return mUVStride;
    }

    public void uvStride(int stride) {
        mUVStride = stride;
    }

    public void id(String id){
        mId = id;
    }

    public String id() {
        return mId;
    }

    public void realloc(int width, int height) {
        // A full-size Y plane plus two quarter-size chroma planes. 1280x720 gives 921600 + 460800
        // = 1382400 bytes.
        realloc(width * height * 3 / 2);
    }

    /**
     * Fields are assigned directly, so this frame takes the source strides and keeps its own id.
     */
    public void copy(I420Frame frame) {
        super.copy(frame);
        mWidth = frame.mWidth;
        mHeight = frame.mHeight;
        mYStride = frame.mYStride;
        mUStride = frame.mUStride;
        mVStride = frame.mVStride;
        mUVStride = frame.mUVStride;
        mSemiPlanar = frame.mSemiPlanar;
        mRotationDegrees = frame.mRotationDegrees;
    }
}
