/*
 * Inflates the token-error layout for list views, reusing a recycled view whose tag is a
 * TokenErrorCardTag. Each call stores the card's data and makes this card the refresh view's click
 * handler.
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

/**
 * Card whose refresh view forwards clicks to the card listener. It works only through getView, since
 * createViewHolder returns null.
 */
public class PersonalInsTokenErrorCard extends BaseCard implements View.OnClickListener {

	@Override
	public View getView(int position, View convertView, String tag, Context context) {

		View view;
		TokenErrorCardTag tokenErrorcard;
		if (convertView != null && convertView.getTag() instanceof TokenErrorCardTag) {
			tokenErrorcard = (TokenErrorCardTag) convertView.getTag();
			view = convertView;
		} else {
			tokenErrorcard = new TokenErrorCardTag();
			view = LayoutInflater.from(context).inflate(R.layout.item_personal_ins_token_error,null);
			tokenErrorcard.refreshIns = view.findViewById(R.id.personal_refresh_ins);
			view.setTag(tokenErrorcard);
		}
		// Reassigned on every call, so a recycled view reports to the card that bound it most
		// recently.
		tokenErrorcard.refreshIns.setOnClickListener(this);
		// position must index an existing card; get() throws otherwise.
		CardDataBO data =  HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,tag).get(position);
		cardData = data;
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
	 * Holds the refresh view so recycled views skip findViewById.
	 */
	static final class TokenErrorCardTag {
		View refreshIns;
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		// Clicks from any other view id are ignored. Nothing happens while listener is null.
		if (id != R.id.personal_refresh_ins) {
			return;
		}
		if (listener != null) {
			// Sends action code 1 with no payload, matching the code from PersonalInsNotBindCard.
			listener.onCardAction((byte) 1, null);
		}
	}
}
