package com.torrovex.cmvideo.chat.emoji.data;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import com.torrovex.cmvideo.chat.emoji.view.EmojiImageSpan;

import java.util.ArrayList;
import java.util.Iterator;

public class EmojiHelper {

    public static class EmojiCodePosition {
        public EmojiItem item;
        public int end;
        public int start;
    }

    /**
     * Removes all existing EmojiImageSpans, then scans for "[...]" codes. i and i2 go unchanged to
     * EmojiImageSpan.create. Returns early on null or empty text or a null context.
     */
    public static void applyEmojiSpans(Context context, Spannable spannable, int i, int i2) {
        if (spannable == null || TextUtils.isEmpty(spannable.toString()) || context == null) {
            return;
        }
        int length = spannable.length();
        EmojiImageSpan[] emojiImageSpanArr = spannable.getSpans(0, length, EmojiImageSpan.class);
        if (emojiImageSpanArr != null) {
            for (EmojiImageSpan emojiImageSpan : emojiImageSpanArr) {
                spannable.removeSpan(emojiImageSpan);
            }
        }
        String spannable2 = spannable.toString();
        int i3 = 0;
        ArrayList<EmojiCodePosition> arrayList = new ArrayList<>();
        // Scan for "[...]" codes
        while (true) {
            // 91 and 93 are the char codes of '[' and ']'.
            int indexOf = spannable2.indexOf(91, i3);
            if (indexOf >= 0) {
                int indexOf2 = spannable2.indexOf(93, indexOf);
                // If no ']' follows this '[', the scan ends.
                if (indexOf2 <= indexOf) {
                    break;
                }
                // Moves the start to the last '[' before the ']'. For example, "[a[b]" yields the
                // code "[b]" at offset 2.
                if (spannable2.substring(indexOf, indexOf2 + 1).lastIndexOf("[") >= 0) {
                    indexOf += spannable2.substring(indexOf, indexOf2 + 1).lastIndexOf("[");
                }
                spannable2.substring(indexOf, indexOf2 + 1);
                // The scan resumes after ']', so codes never overlap.
                i3 = indexOf2 + 1;
            } else {
                if (arrayList.size() <= 0) {
                    return;
                }
                Iterator<EmojiCodePosition> it = arrayList.iterator();
                while (it.hasNext()) {
                    EmojiCodePosition next = it.next();
                    // end holds the index of ']', hence the +1. 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so
                    // text typed at either edge stays outside the span.
                    spannable.setSpan(EmojiImageSpan.create(context, next.item, i, i2), next.start, next.end + 1, 33);
                }
                return;
            }
        }
    }
}
