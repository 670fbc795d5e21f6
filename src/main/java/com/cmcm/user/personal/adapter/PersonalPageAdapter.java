/*
 * Lists the cards of one user's personal page from data that HomePageDataMgr holds under a key
 * built from userId and type, keeping no list of its own. getCount and getItemViewType fetch that
 * list again on every call, so the adapter always reflects whatever the manager holds, and
 * onDataChanged lets the manager trigger a redraw. getView maps each card's numeric cardType to a
 * BaseCard.CardType and has CardFactory build a card on the recycled view. It sets layout type 2
 * and the download wrapper on the card kinds that use them, then lets the card bind itself.
 */
package com.cmcm.user.personal.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.FeedReplayCard;
import com.cmcm.homepage.view.card.FeedTopItemCard;
import com.cmcm.homepage.view.card.InsImgCard;
import com.cmcm.homepage.view.card.InsVideoCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.PersonalShortVideoCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountManager;

import java.util.ArrayList;

public class PersonalPageAdapter extends BaseAdapter implements HomePageDataMgr.DataChanged{
    private Activity activity;

	public int type;
	public String userId;
	/**
	 * Handed to each card in getView, so a later change reaches only cards built after it.
	 */
	public OnCardListener cardListener = null;
	private VideoListDownloadWrapper downloadWrapper;

	public PersonalPageAdapter(Activity activity, int type, VideoListDownloadWrapper downloadWrapper) {
        this.activity = activity;
        // userId starts as the signed-in user. It is public, and the data key is rebuilt from it
        // on every call, so changing it switches which page's cards are shown.
        this.userId = AccountManager.getInstance().getUid();
	    this.type = type;
	    this.downloadWrapper = downloadWrapper;
    }

	@Override
	public final void onDataChanged() {
		notifyDataSetChanged();
	}

    @Override
    public int getCount() {
		ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(
				HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(userId, type));
		return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId carry no data; cards read their own data from the manager by
        // position and key.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


	@Override
	public int getViewTypeCount() {
		// One view type per CardType constant, so the ordinal returned by getItemViewType always
		// falls inside this count.
		return BaseCard.CardType.values().length ;
	}

	@Override
	public int getItemViewType(int position) {
		ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(
				HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(userId, type));
		if(list == null || position >= list.size()) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		CardDataBO bo = list.get(position);

		BaseCard.CardType type;
		// A placeholder wins over its cardType. For example, 1003 maps to CARD_INS_IMG and 4 to
		// CARD_PERSONAL_SHORT_VIDEO. Unknown codes and positions past the list end give
		// ITEM_VIEW_TYPE_IGNORE, whose views the list does not recycle.
		if(bo.isPlaceholder) {
			type = BaseCard.CardType.CARD_VIDEO_LAST;
		} else if(bo.cardType == 1003) {
			type = BaseCard.CardType.CARD_INS_IMG;
		}  else if(bo.cardType == 1004) {
			type = BaseCard.CardType.CARD_INS_VIDEO;
        }  else if (bo.cardType == 3) {
			type = BaseCard.CardType.CARD_FEED_REPLAY;
		}  else if(bo.cardType == 1009) {
            type = BaseCard.CardType.CARD_FEED_TOP_ITEM;
        }  else if(bo.cardType == 1016) {
            type = BaseCard.CardType.CARD_PERSONAL_EMPTY_ITEM;
		} else if (bo.cardType == 1011) {
			type = BaseCard.CardType.CARD_PERSONAL_INS_NOT_BIND;
		} else if(bo.cardType == 1010) {
			type = BaseCard.CardType.CARD_PERSONAL_INS_TOKEN_ERROR;
		} else if(bo.cardType == 1008) {
			type = BaseCard.CardType.CARD_PERSONAL_FIXED_ITEM;
		} else if (bo.cardType == 4) {
			type = BaseCard.CardType.CARD_PERSONAL_SHORT_VIDEO;
		} else {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

        return type.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type == AdapterView.ITEM_VIEW_TYPE_IGNORE) {
			// Ignored types get the convertView back as given, or an empty view when there is none.
			return convertView != null ? convertView : new View(parent.getContext());
		}

	    // The ordinal is turned back into its constant so the factory builds, or reuses through
	    // convertView, the matching card.
	    BaseCard adapterCard = CardFactory.createCard(BaseCard.CardType.values()[type], convertView);
	    if (adapterCard instanceof InsImgCard) {
		    ((InsImgCard) adapterCard).setLayoutType(2);
	    } else if (adapterCard instanceof InsVideoCard) {
			((InsVideoCard) adapterCard).setLayoutType(2);
   	    } else if (adapterCard instanceof FeedReplayCard) {
			((FeedReplayCard) adapterCard).setLayoutType(2);
		    ((FeedReplayCard) adapterCard).downloadWrapper = downloadWrapper;
		} else if(adapterCard instanceof FeedTopItemCard) {
			((FeedTopItemCard) adapterCard).layoutType = 2;
	    } else if (adapterCard instanceof PersonalShortVideoCard) {
			((PersonalShortVideoCard) adapterCard).setLayoutType(2);
		    ((PersonalShortVideoCard) adapterCard).downloadWrapper = downloadWrapper;
	    }

		adapterCard.setListener(cardListener);
	    // The card binds from the same user and type key that getCount used, so positions line up
	    // with the counted list.
	    View view = adapterCard.getView(position, convertView, HomePageDataMgr.getAnchorPageDataKey(userId, this.type), activity);
	    // The card is stored on the returned view under the card_id key.
	    view.setTag(R.id.card_id, adapterCard);
	    return view;
    }

}
