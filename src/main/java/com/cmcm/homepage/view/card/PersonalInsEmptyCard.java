/*
 * Shows the empty-state layout only through getView, reusing a recycled view whose tag is an
 * EmptyCardTag and inflating a new one otherwise. It binds no data into the view but records the
 * card's data from HomePageDataMgr. The RecyclerView path returns a null holder and binds nothing.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;

public class PersonalInsEmptyCard extends BaseCard {

	@Override
	public View getView(int position, View convertView, String tag, Context context) {

		View view;
		EmptyCardTag emptyCardTag;
		// A recycled view with any other tag type is discarded and a fresh layout is inflated.
		if (convertView != null && convertView.getTag() instanceof EmptyCardTag) {
			emptyCardTag = (EmptyCardTag) convertView.getTag();
			view = convertView;
		} else {
			emptyCardTag = new EmptyCardTag();
			view = LayoutInflater.from(context).inflate(R.layout.item_personal_ins_empty,null);
			emptyCardTag.imageEmptyText = view.findViewById(R.id.ins_img_empty_txt);

			view.setTag(emptyCardTag);
		}
		// position must index an existing card for this page, or get() throws.
		CardDataBO data =  HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,tag).get(position);
		cardData  = data;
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
	 * Holds the empty-text view looked up once at inflation.
	 */
	static  final class EmptyCardTag {
		View imageEmptyText;
	}
}
