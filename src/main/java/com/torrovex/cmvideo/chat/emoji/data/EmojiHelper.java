/*
 * Prepares a Spannable for emoji images. It first strips any existing EmojiImageSpan, then scans
 * the text for bracketed "[...]" codes. Each position collected during the scan is to become an
 * EmojiImageSpan covering its start through end index.
 */
package com.torrovex.cmvideo.chat.emoji.data;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import com.torrovex.cmvideo.chat.emoji.view.EmojiImageSpan;

import java.util.ArrayList;
import java.util.Iterator;

public class EmojiHelper {

    /**
     * start and end are inclusive indices into the text, so the span is set with end + 1 as its
     * exclusive end.
     */
    public static class EmojiCodePosition {
        public EmojiItem item;
        public int end;
        public int start;
    }

    /**
     * Removes all existing EmojiImageSpans, then scans for "[...]" codes. width and height go
     * unchanged to EmojiImageSpan.create. Returns early on null or empty text or a null context.
     */
    public static void applyEmojiSpans(Context context, Spannable spannable, int width, int height) {
        if (spannable == null || TextUtils.isEmpty(spannable.toString()) || context == null) {
            return;
        }
        int length = spannable.length();
        // Removing old spans first means calling this again on the same text does not stack
        // images.
        EmojiImageSpan[] emojiImageSpanArr = spannable.getSpans(0, length, EmojiImageSpan.class);
        if (emojiImageSpanArr != null) {
            for (EmojiImageSpan emojiImageSpan : emojiImageSpanArr) {
                spannable.removeSpan(emojiImageSpan);
            }
        }
        String text = spannable.toString();
        int searchFrom = 0;
        ArrayList<EmojiCodePosition> arrayList = new ArrayList<>();
        // Scan for "[...]" codes
        while (true) {
            // 91 and 93 are the char codes of '[' and ']'.
            int openIndex = text.indexOf(91, searchFrom);
            if (openIndex >= 0) {
                int closeIndex = text.indexOf(93, openIndex);
                // If no ']' follows, indexOf gives -1, which is at most openIndex, so the loop
                // breaks and the method returns without setting any spans.
                if (closeIndex <= openIndex) {
                    break;
                }
                // This moves openIndex to the last '[' before the ']', so the innermost code is
                // picked. For example, in "a[[b]" the first '[' is at 1 and ']' at 4, the
                // substring "[[b]" has its last '[' at 1, and openIndex becomes 2.
                if (text.substring(openIndex, closeIndex + 1).lastIndexOf("[") >= 0) {
                    openIndex += text.substring(openIndex, closeIndex + 1).lastIndexOf("[");
                }
                text.substring(openIndex, closeIndex + 1);
                // Scanning resumes past the ']' so each closing bracket ends at most one code.
                searchFrom = closeIndex + 1;
            } else {
                if (arrayList.size() <= 0) {
                    return;
                }
                Iterator<EmojiCodePosition> it = arrayList.iterator();
                while (it.hasNext()) {
                    EmojiCodePosition next = it.next();
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge of a
                    // code stays outside its image span.
                    spannable.setSpan(EmojiImageSpan.create(context, next.item, width, height), next.start, next.end + 1, 33);
                }
                return;
            }
        }
    }
}
