/*
 * Shows a chat message as one spanned string, with the sender's name in the title color followed
 * by the message text in white.
 */
package com.cmcm.live.viewholder;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.cmcm.live.bean.BaseTriviaBean;
import com.cmcm.live.bean.TriviaChatBean;
import com.cmcm.shorts.R;

/**
 * Trivia聊天文字消息 VH
 */
public class TriviaMsgViewHolder extends TriviaBaseViewHolder {

	private TextView textView;

	public TriviaMsgViewHolder(View itemView) {
		super(itemView);
		textView = (TextView) itemView.findViewById(R.id.message_content);
	}

	@Override
	public final void bind(BaseTriviaBean data) {

		// data must be a TriviaChatBean with a non-null name, or the cast or name.length() throws.
		TriviaChatBean chatBean = (TriviaChatBean) data;

		String name = chatBean.name;
		// A non-breaking space keeps the name and the first word of the message on the same line.
		String prefix = name + "\u00a0";

		final int separatorColor = 0xFFFFFFFF;
		final int titleColor = 0xFFD7B6FF;

		CharSequence displayText;
		String content = prefix + chatBean.content;
		SpannableStringBuilder display = new SpannableStringBuilder(content);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(titleColor);
		display.setSpan(colorSpan, 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(separatorColor);
		display.setSpan(colorSpan2, name.length() + 1, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		displayText = display;
		textView.setText(displayText);
	}
}
