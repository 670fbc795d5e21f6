/*
 * Base64 codec over the A–Z, a–z, 0–9, +, / alphabet with = padding, driven by two lookup tables
 * filled once in the static block. encode turns each 3 input bytes into 4 characters and pads the
 * last group. decode strips whitespace, requires a multiple of 4, decodes all groups but the last
 * in a loop, then handles the last group's padding forms, returning null on any malformed input.
 */
package com.cmcm.user.login.presenter.alipay;

public final class Base64 {

    /**
     * Maps an ASCII code to its 6-bit value, or -1 for characters outside the alphabet, including
     * '='.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    private static char[] ENCODE_TABLE = new char[64];
    private static char PAD_CHAR = '=';

    static {
        // 初始化解码表
        // Fill with not allowed values.
        for (int i = 0; i < DECODE_TABLE.length; i++){
            DECODE_TABLE[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--){
            DECODE_TABLE[i] = (byte)(i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--){
            DECODE_TABLE[i] = (byte)(i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--){
            DECODE_TABLE[i] = (byte)(i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // 填入 A-Za-z0-9+/
        for (int i = 0; i <= 25; i++){
            ENCODE_TABLE[i] = (char)('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++){
            ENCODE_TABLE[i] = (char)('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++){
            ENCODE_TABLE[i] = (char)('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    private static boolean isPadding(char octect) {
        return octect == PAD_CHAR;
    }

    private static boolean isValidChar(char c) {
        // The length check keeps chars at or above 128 from indexing past the table.
        return c < DECODE_TABLE.length && DECODE_TABLE[c] != -1;
    }

    /**
     * 编码
     */
    public static String encode(byte[] data) {
        if (data == null) return null;
        int len = data.length * 8;
        if (len == 0){
            return "";
        }
        // Bits left after whole 3-byte groups are 0, 8 or 16; for example 4 bytes give len 32,
        // divfit 1, evenfit 8, cnt 2, so 8 output chars ending in ==.
        int evenfit = len % 24;
        int divfit = len / 24;
        int cnt = (evenfit == 0) ? divfit : divfit + 1;

        char[] out = new char[cnt * 4];

        byte b0, b1, b2, b3;
        byte l0, l1;

        int pos = 0, charPos = 0;
        for (int i = 0; i < divfit; i++) {
            b0 = data[pos++];
            b1 = data[pos++];
            b2 = data[pos++];

            // Each byte's low bits carry into the next character: for bytes 0x4D 0x61 0x6E, b0>>2
            // is 19 'T', (0x61>>4)|(1<<4) is 22 'W', (1<<2)|(0x6E>>6) is 5 'F', and 0x6E&0x3F is
            // 46 'u'.
            l0 = (byte)(b1 & 0x0F);
            l1 = (byte)(b0 & 0x03);
            b3 = (byte)(b2 & 0x3F);

            b0 = unsignedRightShift(b0, 2);
            b1 = unsignedRightShift(b1, 4);
            b2 = unsignedRightShift(b2, 6);

            out[charPos++] = ENCODE_TABLE[b0];
            out[charPos++] = ENCODE_TABLE[b1 | (l1 << 4)];
            out[charPos++] = ENCODE_TABLE[(l0 << 2) | b2];
            out[charPos++] = ENCODE_TABLE[b3];
        }

        // One leftover byte gives two characters plus ==; two leftover bytes give three characters
        // plus =, with the missing low bits filled by zero.
        if (evenfit == 8) {
            b0 = data[pos];
            l0 = (byte)(b0 & 0x03);
            b0 = unsignedRightShift(b0, 2);

            out[charPos++] = ENCODE_TABLE[b0];
            out[charPos++] = ENCODE_TABLE[(l0 << 4)];
            out[charPos++] = PAD_CHAR;
            out[charPos++] = PAD_CHAR;
        } else if (evenfit == 16) {
            b0 = data[pos++];
            b1 = data[pos];

            l0 = (byte)(b1 & 0x0F);
            l1 = (byte)(b0 & 0x03);

            b0 = unsignedRightShift(b0, 2);
            b1 = unsignedRightShift(b1, 4);

            out[charPos++] = ENCODE_TABLE[b0];
            out[charPos++] = ENCODE_TABLE[b1 | (l1 << 4)];
            out[charPos++] = ENCODE_TABLE[l0 << 2];
            out[charPos++] = PAD_CHAR;
        }

        return new String(out);
    }

    /**
     * Masking with 0xff first stops sign extension, so a negative byte shifts in zeros and stays a
     * valid table index.
     */
    private static byte unsignedRightShift(byte b, int n) {
        return (byte)((b & 0x0ff) >> n);
    }

    /**
     * 解码
     */
    public static byte[] decode(String s) {
        if (s == null) return null;

        char[] out  = s.toCharArray();
        // Whitespace is removed before the length check, so line-wrapped input of a valid length
        // is accepted.
        int len = removeWhiteSpace(out);
        if (len % 4 != 0) {
            return null;
        }
        int divfit = len / 4;
        // Empty or all-whitespace input decodes to an empty array rather than null.
        if (divfit == 0) {
            return new byte[0];
        }

        byte[] decodedData = new byte[divfit * 3];
        byte b0, b1, b2, b3;
        char c0, c1, c2, c3;

        int charPos = 0, bytePos = 0;
        // 忽略最后一组
        for (int i = 0; i < divfit - 1; i++) {
            // Every group but the last must be four alphabet characters; '=' here fails
            // isValidChar and returns null.
            c0 = out[charPos++];
            if (!isValidChar(c0)) return null;

            c1 = out[charPos++];
            if (!isValidChar(c1)) return null;

            c2 = out[charPos++];
            if (!isValidChar(c2)) return null;

            c3 = out[charPos++];
            if (!isValidChar(c3)) return null;

            b0 = DECODE_TABLE[c0];
            b1 = DECODE_TABLE[c1];
            b2 = DECODE_TABLE[c2];
            b3 = DECODE_TABLE[c3];

            // Four 6-bit values give three bytes; values are 0–63, so b1>>4 needs no mask, and the
            // byte cast drops the high bits of b2<<6.
            decodedData[bytePos++] = (byte)((b0 << 2) | (b1 >> 4));
            decodedData[bytePos++] = (byte)(((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
            decodedData[bytePos++] = (byte)(b3 | (b2 << 6));
        }

        //处理最后一组.
        c0 = out[charPos++];
        if (!isValidChar(c0)) return null;

        c1 = out[charPos++];
        if (!isValidChar(c1)) return null;

        b0 = DECODE_TABLE[c0];
        b1 = DECODE_TABLE[c1];

        c2 = out[charPos++];
        c3 = out[charPos++];
        // 最后一组没有填充
        if (isValidChar(c2) && isValidChar(c3)) {
            b2 = DECODE_TABLE[c2];
            b3 = DECODE_TABLE[c3];

            decodedData[bytePos++] = (byte)((b0 << 2) | (b1 >> 4));
            decodedData[bytePos++] = (byte)(((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
            decodedData[bytePos++] = (byte)(b3 | (b2 << 6));
        } else if (isPadding(c2) && isPadding(c3)) {
            // With '==' the last group holds one byte; b1's low 4 bits would belong to a missing
            // byte and must be zero, so 'TQ==' (19, 16) passes and gives 0x4D.
            if ((b1 & 0xf) != 0) {
                return null;
            }
            byte[] tmp = new byte[bytePos + 1];
            System.arraycopy(decodedData, 0, tmp, 0, bytePos);
            tmp[bytePos] = (byte)((b0 << 2) | (b1 >> 4));
            decodedData = tmp;
        } else if (isValidChar(c2) && isPadding(c3)) {
            b2 = DECODE_TABLE[c2];
            // With one '=' the group holds two bytes, and b2's low 2 bits must be zero.
            if ((b2 & 0x3) != 0) {
                return null;
            }
            byte[] tmp = new byte[bytePos + 2];
            System.arraycopy(decodedData, 0, tmp, 0, bytePos);
            tmp[bytePos++] = (byte)((b0 << 2) | (b1 >> 4));
            tmp[bytePos] = (byte)(((b1 & 0xf) << 4) | ((b2 >> 2) & 0xf));
            decodedData = tmp;
        } else {
            return null;
        }

        return decodedData;
    }

    /**
     * Compacts the non-whitespace chars to the front of the array in place and returns their
     * count; chars past that count keep their old values.
     */
    private static int removeWhiteSpace(char[] data) {
        if (data == null) return 0;

        // count characters that's not whitespace
        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhiteSpace(data[i])) {
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }

    private static boolean isWhiteSpace(char octect) {
        // Only space, CR, LF and tab count as whitespace; other control chars make decoding fail.
        return (octect == 0x20 || octect == 0xd || octect == 0xa || octect == 0x9);
    }
}
