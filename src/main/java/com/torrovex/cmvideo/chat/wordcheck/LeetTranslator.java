/*
 * Undoes common letter substitutions in text before word matching. A static map, filled once when
 * the class loads, sends digits such as 4, 3 and 0 and the '$' sign to letters, and sends circled
 * letters to plain ones. translate replaces each mapped char and keeps any other char as it is.
 */
package com.torrovex.cmvideo.chat.wordcheck;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LeetTranslator implements ITextProcessor {
    private static Map<Character, Character> charMap = new HashMap<Character, Character>();

    static {
        // For example 3 becomes e, and both 5 and $ become s.
        charMap.put('4', 'a');
        charMap.put('3', 'e');
        charMap.put('6', 'g');
        charMap.put('1', 'i');
        charMap.put('0', 'o');
        charMap.put('5', 's');
        charMap.put('$', 's');
        charMap.put('7', 't');
        {
            String sourceChars = "";
            String en_lower = "abcdefghijklmnopqrstuvwxyz";
            String en_upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String en_low_circle = "\u24d0\u24d1\u24d2\u24d3\u24d4\u24d5\u24d6\u24d7\u24d8\u24d9\u24da\u24db\u24dc\u24dd\u24de\u24df\u24e0\u24e1\u24e2\u24e3\u24e4\u24e5\u24e6\u24e7\u24e8\u24e9";
            String en_upper_circle = "\u24b6\u24b7\u24b8\u24b9\u24ba\u24bb\u24bc\u24bd\u24be\u24bf\u24c0\u24c1\u24c2\u24c3\u24c4\u24c5\u24c6\u24c7\u24c8\u24c9\u24ca\u24cb\u24cc\u24cd\u24ce\u24cf";
            for (int i = 0; i < 26; i++) {
                charMap.put(sourceChars.charAt(i), en_lower.charAt(i));
            }
            // Circled capitals map to capital letters, so callers lowercase after translating, as
            // the fast searcher does.
            for (int i = 0; i < 26; i++) {
                // ⓐ - ⓩ
                charMap.put(en_low_circle.charAt(i), en_lower.charAt(i));
                // Ⓐ - Ⓩ
                charMap.put(en_upper_circle.charAt(i), en_upper.charAt(i));
            }
        }
    }

    public static String translate(String msg) {
        String output = null;

        // Works per UTF-16 char; null or empty input yields "", so the result is never null.
        if (!TextUtils.isEmpty(msg)) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < msg.length(); i++) {
                char c = msg.charAt(i);
                Character translated = charMap.get(c);
                if (translated == null) {
                    translated = c;
                }
                sb.append(translated);
            }

            output = sb.toString();
        }

        return output == null ? "" : output;
    }
}
