/*
 * Turns emoji codes into image spans as the text changes, and edits the text when an emoji-panel
 * click event arrives. onTextChanged hands the whole text to EmojiHelper with imageWidth and
 * imageHeight, which stay 0 until their setters are called. The click handler either inserts an
 * emoji code or deletes backwards. Before either edit it widens the selection so that no
 * EmojiImageSpan is split.
 */
package com.torrovex.cmvideo.chat.emoji.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cmcm.shorts.R;
import com.torrovex.cmvideo.chat.emoji.data.EmojiHelper;
import com.torrovex.cmvideo.chat.emoji.event.EmojiFaceIconClickedEvent;

public class EmojiEditText extends EditText {
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        EmojiHelper.applyEmojiSpans(getContext(), getText(), imageWidth, imageHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(EmojiFaceIconClickedEvent event) {
        if (event.emojiItem == null) {
            return;
        }

        Editable editable = getText();

        Resources res = getResources();
        // The length cap comes from a resource. A click whose emojiStr is "[delete]" skips the
        // cap, so deleting still works in a full box.
        int editBoxMaxLength = res.getInteger(R.integer.edittext_max_length);

        int editableLength = editable.length();
        int emojiStrLength = event.emojiItem.emojiStr.length();

        if (editableLength + emojiStrLength > editBoxMaxLength && !event.emojiItem.emojiStr.equals("[delete]")) {
            return;
        }

        int sourceStart = getSelectionStart();
        int sourceEnd = getSelectionEnd();

        EmojiImageSpan[] spans = editable.getSpans(0, editable.length(), EmojiImageSpan.class);
        for (EmojiImageSpan span : spans) {
            int spanStart = editable.getSpanStart(span);

            int spanEnd = editable.getSpanEnd(span);


            // A selection end that falls strictly inside a span is pushed out to that span's edge.
            // Example: a span over 2..9 and a selection of 4..6 become 2..9.
            if (spanStart < sourceStart && spanEnd > sourceStart) {
                sourceStart = spanStart;
            }

            if (spanStart < sourceEnd && spanEnd > sourceEnd) {
                sourceEnd = spanEnd;
            }
        }

        // actionType 0 inserts the emoji text, any other value deletes
        if (event.emojiItem.actionType == 0) {
            // min and max keep the range ordered when the selection was made right to left.
            editable.replace(Math.min(sourceStart, sourceEnd), Math.max(sourceStart, sourceEnd), event.emojiItem
                            .emojiStr, 0,
                    event.emojiItem.emojiStr.length());
        } else {
            // For a bare caret this loop uses >=, so a span ending exactly at the caret is caught:
            // with the caret at 9 after a span over 2..9, all of 2..9 is deleted. Otherwise one
            // character before the caret is removed, or nothing at position 0.
            if (sourceStart == sourceEnd) {
                for (EmojiImageSpan span : editable.getSpans(0, editableLength, EmojiImageSpan.class)) {
                    int spanStart = editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);
                    if (spanStart < sourceStart && spanEnd >= sourceStart) {
                        sourceStart = spanStart;
                    }
                }
                if (sourceStart == sourceEnd) {
                    if (sourceStart > 0) {
                        sourceStart--;
                    }
                }
            }
            editable.delete(Math.min(sourceStart, sourceEnd), Math.max(sourceStart, sourceEnd));
        }
    }

    private int imageWidth;
    private int imageHeight;

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    protected EmojiEditText() {
        super(null);
    }

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
