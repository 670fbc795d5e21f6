/*
 * Base for trivia list rows: a RecyclerView holder whose subclasses fill their views from one bean
 * type in bind.
 */
package com.cmcm.live.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cmcm.live.bean.BaseTriviaBean;

/**
 * Trivia列表项 VH 基类
 */
public abstract class TriviaBaseViewHolder<T extends BaseTriviaBean> extends RecyclerView.ViewHolder {

	public TriviaBaseViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void bind(T data);
}
