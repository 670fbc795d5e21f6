/*
 * Reduces text to the characters that matter for word matching. stripPunctuation drops control
 * characters, ASCII space and punctuation, and several Unicode punctuation, fullwidth and symbol
 * ranges. It also drops any character equal to the last character kept, so repeated letters
 * collapse even when removed punctuation sits between them.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

public class CJKTextFilter implements ITextProcessor {
    public static String stripPunctuation(String inString) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(inString)) {
            return inString;
        }
        StringBuilder sb = new StringBuilder(inString.length());
        // Holds the last kept code point; starting at 0 matches nothing, because 0 is itself
        // removed.
        int codePoint = 0;
        int length = inString.length();

        for(int i=0; i<length; i++) {
            // At a high surrogate this reads the full supplementary code point, which passes the
            // filter, and the low surrogate passes on the next step, so such characters stay
            // intact.
            int currentCodePoint = inString.codePointAt(i);
            // Example: "a, a!" keeps 'a', drops the comma and space, drops the second 'a' as equal
            // to the last kept, and drops '!', giving "a"; "Hi, hi" gives "Hihi".
            if (codePoint != currentCodePoint
                    && ((currentCodePoint < 0 || currentCodePoint > 31) && currentCodePoint != 127)
                    && ((currentCodePoint < 128 || currentCodePoint > 159)
                    && ((currentCodePoint < 0x2000 || currentCodePoint > 0x206F)
                    && ((currentCodePoint < 32 || currentCodePoint > 47)
                    && ((currentCodePoint < 58 || currentCodePoint > 64)
                    && ((currentCodePoint < 91 || currentCodePoint > 96)
                    && ((currentCodePoint < 123 || currentCodePoint > 126)
                    && ((currentCodePoint < 160 || currentCodePoint > 191)
                    && ((currentCodePoint < 8192 || currentCodePoint > 8303)
                    && ((currentCodePoint < 11776 || currentCodePoint > 11903)
                    && ((currentCodePoint < 12288 || currentCodePoint > 12351)
                    && ((currentCodePoint < 65281 || currentCodePoint/*!*/ > 65295)
                    && ((currentCodePoint < 65306 || currentCodePoint/*:*/ > 65312)
                    && ((currentCodePoint < 65339 || currentCodePoint/*[*/ > 65344)
                    && ((currentCodePoint < 65371 || currentCodePoint/*{*/ > 65374)
                    && ((currentCodePoint < 65040 || currentCodePoint > 65055)
                    && (currentCodePoint < 13056 || currentCodePoint > 13311))))))))))))))))) {
                sb.append(inString.charAt(i));
                codePoint = currentCodePoint;
            }
        }
        return sb.toString();
    }
}
