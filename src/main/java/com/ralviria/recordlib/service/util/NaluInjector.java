/*
 * Builds new byte arrays from encoded data. One method adds a length-prefixed NAL unit to a
 * complete FLV video tag. Another builds a small SEI-style block that carries a caller string.
 */
package com.ralviria.recordlib.service.util;

import java.nio.charset.Charset;

/**
 * 工具类，向编码好的video frame中插入Nalu
 */
public class NaluInjector {

    /**
     * Returns null unless the frame is at least 20 bytes long, with tag type 0x09, codec id 7 and
     * AVC packet type 1. For example, a 100-byte frame with data size 85 and a 10-byte NALU gives
     * 114 bytes, data size 99 and previous tag size 110. With injectLast true the NALU goes right
     * after the 16 header bytes, ahead of the old payload; with false it follows the payload.
     */
    public static byte[] injectNaluToFlvVideoFrame(byte[] videoFrame, byte[] nalu, boolean injectLast) {
        byte[] result = null;
        if (videoFrame.length < 20 ||
                videoFrame[0] != 0x09 ||
                (videoFrame[11] & 0x0f) != 0x07) {
            return result;
        }
        if (videoFrame[12] != 0x01) {
            // not an AVC NALU packet, do not inject
            return result;
        }

        result = new byte[videoFrame.length + nalu.length + 4];
        // video frame header, 11 bytes
        // video data header, 5 bytes
        System.arraycopy(videoFrame, 0, result, 0, 16);
        // data size, 3 bytes
        int newFlvTagSize = 0;
        newFlvTagSize = newFlvTagSize + (result[1] & 0xFF);
        newFlvTagSize = newFlvTagSize << 8;
        newFlvTagSize = newFlvTagSize + (result[2] & 0xFF);
        newFlvTagSize = newFlvTagSize << 8;
        newFlvTagSize = newFlvTagSize + (result[3] & 0xFF);
        // add nalu size with 4 bytes
        newFlvTagSize = newFlvTagSize + (4 + nalu.length);
        System.arraycopy(intToByteArray3(newFlvTagSize), 0, result, 1, 3);
        if (injectLast) {
            System.arraycopy(intToByteArray4(nalu.length), 0, result, 16, 4);
            System.arraycopy(nalu, 0, result, 20, nalu.length);
            System.arraycopy(videoFrame, 16, result, 20 + nalu.length, videoFrame.length - 20);
        } else {
            // for data
            System.arraycopy(videoFrame, 16, result, 16, videoFrame.length - 20);
            // for nalu
            System.arraycopy(intToByteArray4(nalu.length), 0, result, videoFrame.length - 4, 4);
            System.arraycopy(nalu, 0, result, videoFrame.length, nalu.length);
        }
        // previous tag size, 4 bytes
        System.arraycopy(intToByteArray4((result.length - 4)), 0, result, result.length - 4, 4);

        return result;
    }

    private static byte[] intToByteArray3(int value) {
        byte[] b = new byte[3];
        b[0] = (byte) ((value >> 16) & 0xFF);
        b[1] = (byte) ((value >> 8) & 0xFF);
        b[2] = (byte) ((value >> 0) & 0xFF);
        return b;
    }

    private static byte[] intToByteArray2(int value) {
        byte[] b = new byte[2];
        b[0] = (byte) ((value >> 8) & 0xFF);
        b[1] = (byte) ((value >> 0) & 0xFF);
        return b;
    }

    private static byte[] intToByteArray4(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8) & 0xFF);
        b[3] = (byte) ((value >> 0) & 0xFF);
        return b;
    }

    /**
     * 生成img sei相关信息
     */
    public static byte[] seiKeyframeInfo(String keyframeInfo) {
        // Returns null for null input or when the text cannot be encoded.
        if (null == keyframeInfo) return null;
        byte[] content = null;
        try {
            content = keyframeInfo.getBytes(Charset.forName("UTF-8"));

        } catch (Exception e) {
        }
        if (null == content) return null;
        if (4 + content.length > 500) return null;

        // The size byte counts the four tag letters plus the content, so 10 content bytes give
        // size 14 and an 18-byte array. At 255 or more the size is written as 0xFF followed by the
        // remainder: 260 bytes give 264, written as 0xFF 9, in a 269-byte array. Sizes over 500
        // were rejected above.
        int seiLen = 3 + 1 + content.length + 4;
        if (4 + content.length >= 255) seiLen += 1;

        byte[] out = new byte[seiLen];

        int pos = 0;
        out[pos++] = 0x66;
        out[pos++] = 0x05;
        if (4 + content.length >= 255) {
            out[pos++] = (byte) 0xFF;
            out[pos++] = (byte) (4 + content.length - 255);
        } else out[pos++] = (byte) (4 + content.length);

        out[pos++] = 'C';
        out[pos++] = 'M';
        out[pos++] = 'K';
        out[pos++] = 'L';

        System.arraycopy(content, 0, out, pos, content.length);
        pos += content.length;

        out[pos++] = (byte) 0x80;

        return out;
    }
}
