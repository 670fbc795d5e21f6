/*
 * Placeholder trivia row whose bind ignores its data, leaving the item view as inflated.
 */
package com.cmcm.live.viewholder;

import android.view.View;

import com.cmcm.live.bean.BaseTriviaBean;

/**
 * Trivia空占位VH
 */
public class TriviaBlankViewHolder extends TriviaBaseViewHolder {

	public TriviaBlankViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public final void bind(BaseTriviaBean data) {
		// do nothing
	}
}
