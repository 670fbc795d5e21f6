/*
 * Image span for one emoji, built from the item's drawable resource and sized to the width and
 * height passed to create.
 */
package com.torrovex.cmvideo.chat.emoji.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.torrovex.cmvideo.chat.emoji.data.EmojiItem;

public class EmojiImageSpan extends ImageSpan {
	public static EmojiImageSpan create(Context context, EmojiItem item, int width, int height) {
		Drawable drawable = context.getResources().getDrawable(item.emojiIcon);
		// The bounds fix the size the span takes up in the line.
		drawable.setBounds(0, 0, width, height);

		EmojiImageSpan span = new EmojiImageSpan(drawable);
		span.item = item;

		return span;
	}

	private EmojiItem item;

	private EmojiImageSpan(Drawable drawable) {
		super(drawable);
	}
}
