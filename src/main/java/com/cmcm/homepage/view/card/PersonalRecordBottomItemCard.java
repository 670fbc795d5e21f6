/*
 * Shows the static replay-footer layout through getView only, reusing a recycled view whose tag is
 * a RecordBottomTag. Unlike the other cards, it does not read HomePageDataMgr or set cardData. The
 * RecyclerView path returns a null holder and its bind method does nothing.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.shorts.R;

public class PersonalRecordBottomItemCard extends BaseCard {
	@Override
	public View getView(int position, View convertView, String tag, Context context) {
		View view;
		RecordBottomTag recordBottomTag;
		// Any other tag type causes a fresh inflation instead of reuse.
		if (convertView != null && convertView.getTag() instanceof RecordBottomTag) {
			recordBottomTag = (RecordBottomTag) convertView.getTag();
			view = convertView;

		} else {
			recordBottomTag = new RecordBottomTag();
			view = LayoutInflater.from(context).inflate(R.layout.item_live_record_bottom, null);
			recordBottomTag.replayBottomText = view.findViewById(R.id.txt_replay_bottom);
			view.setTag(recordBottomTag);
		}

		return view;
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String pageId) {
		return null;
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context, String pageId) {

	}

	/**
	 * Caches the footer text view found at inflation time.
	 */
	static  final class RecordBottomTag {
		View replayBottomText;
	}
}
