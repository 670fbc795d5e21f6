/*
 * Holds one fixed-size byte buffer; getData hands back the stored array itself, so writes through
 * it change the buffer, and null data reads as empty.
 */
package com.pridelix.wcs.android.slice;

public class ByteArray {
    /**
     * 存储分块数据的byte数组
     */
    private byte[] data;

    /**
     * @param length byte数组长度
     */
    public ByteArray(int length) {
        data = new byte[length];
    }

    public final byte[] getData() {
        if (data == null) {
            return new byte[0];
        }
        return data;
    }

    public final int getLength() {
        if (data == null) {
            return 0;
        }
        return data.length;
    }

}
