/*
 * Renders the home page feed from the card list that the HomePageDataMgr singleton keeps for
 * HOME_PAGE and key "1". It keeps no list of its own, so count, view type and id are read from the
 * manager on each call. getItemViewType maps a card's numeric cardType to a BaseCard.CardType
 * ordinal, CardFactory builds a card for that type, and binding finds the card again in the item
 * view's tag. Before binding, each card gets its adapter-wide setting or callback. Video picks go
 * up to the inherited listener, and onDataChanged redraws everything.
 */
package com.cmcm.cmlive.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.FeatureBannerCard;
import com.cmcm.homepage.view.card.FeatureBindCard;
import com.cmcm.homepage.view.card.LiveRecCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.OnVideoCardListener;
import com.cmcm.homepage.view.card.VideoFeatureCard;
import com.cmcm.homepage.view.card.VideoFeatureDoubleCard;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.view.Banner;
import com.cmcm.view.ListAnimImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainVideoListAdapterNew extends AbsRecyclerViewAdapter implements View.OnClickListener, HomePageDataMgr.DataChanged {
    private Context context;
    /**
     * Copied into every VideoLastCard as its state at bind time.
     */
    public int lastCardMode = 0;
    public Banner.BannerCallBack bannerCallback;
    public OnCardListener cardListener;
    /**
     * Copied into every FeatureBindCard as its showType at bind time.
     */
    public int featureBindIndex;
    public VideoListDownloadWrapper downloadWrapper;
    public HomePageDataMgr dataManager = null;
    private long createTime = 0;

    /**
     * Ranks whose first load time is still to be reported; true means pending, and only ranks 1, 2
     * and 3 are tracked.
     */
    private Map<Integer, Boolean> shownRanks = null;

    public MainVideoListAdapterNew(Context context) {
        this.context = context;
        if (shownRanks == null) {
            shownRanks = new HashMap<>();
            shownRanks.put(1, true);
            shownRanks.put(2, true);
            shownRanks.put(3, true);
        }
        dataManager = HomePageDataMgr.getInstance();
        createTime = System.currentTimeMillis();
        // Stable ids let RecyclerView match items across notifyDataSetChanged; getItemId takes
        // them from each card's hashCode.
        setHasStableIds(true);
        HomePageDataMgr.getInstance();
        // With this set to true, cardType 1 always maps to the double feature card and never to
        // the single one.
        doubleFeatureEnabled = true;
    }

    OnVideoCardListener videoCardListener = new OnVideoCardListener() {
        @Override
        public void onUrlDataReceived(ListAnimImageView.UrlData data) {
            // report the load time only once for each of the first ranks
            Boolean shown = shownRanks.get(data.rank);
            // Each rank is set to false after its first report, so later loads of it are ignored,
            // and ranks outside 1 to 3 get null here and are never reported. Example: rank 2
            // loading 350 ms after its startTime reports length 350 once.
            if (shown != null && shown) {
                shownRanks.put(data.rank, false);
                long len = System.currentTimeMillis()-data.startTime;
                new BaseTracerImpl("shorts_home_time").setLong("length",len).setInt("rank",data.rank).report();
            }
        }

        @Override
        public void onVideoSelected(VideoDataInfo di, Bitmap bmp, int rank) {
            // Video picks are dropped while no listener is set.
            if (listener != null){
                listener.onVideoClick(di,bmp,rank);
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType must be a CardType ordinal, as produced by getItemViewType; a value of -1 gets
        // an empty holder with no card, which onBindViewHolder leaves unbound.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(context)) {};
        }
        // values() indexed by the ordinal from getItemViewType turns it back into the enum, so
        // both methods depend on the same enum order.
        return CardFactory.createCard(BaseCard.CardType.values()[viewType]).createViewHolder(parent, context, "1");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || holder.itemView == null) return;
        // The card that onCreateViewHolder built is expected under R.id.card_id in the item view's
        // tag, and without a BaseCard there nothing is bound.
        Object card = holder.itemView.getTag(R.id.card_id);
        if (card != null && (card instanceof BaseCard)) {
            BaseCard card1 = (BaseCard) card;

            // Each card receives at most one of these settings, chosen by its class; if one card
            // class extends another, the first matching instanceof wins.
            if (card1 instanceof VideoFeatureCard) {
                ((VideoFeatureCard) card1).videoCardListener = videoCardListener;
            } else if (card1 instanceof VideoLastCard) {
                ((VideoLastCard) card1).state = lastCardMode;
            } else if (card1 instanceof LiveRecCard) {
                ((LiveRecCard) card1).videoListWrapper = downloadWrapper;
            } else if (card1 instanceof FeatureBannerCard) {
                ((FeatureBannerCard) card1).bannerCallBack = bannerCallback;
            } else if (card1 instanceof VideoFeatureDoubleCard) {
                ((VideoFeatureDoubleCard) card1).videoCardListener = videoCardListener;
            } else if (card1 instanceof FeatureBindCard) {
                ((FeatureBindCard) card1).showType = featureBindIndex;
            }
            // Every card gets the shared cardListener and then binds with the same key "1" that is
            // used to read the card list.
            card1.setListener(cardListener);
            card1.bindViewHolder(holder, position, context, "1");
        }
    }

    private boolean doubleFeatureEnabled;
    @Override
    public int getItemViewType(int position) {
        // A null list or a position past the end gives -1, and with it an empty holder.
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "1");
        if (list != null && position < list.size()) {
            CardDataBO bo = list.get(position);
            BaseCard.CardType tp;
            // A placeholder always renders as the last card, whatever its cardType.
            if (bo.isPlaceholder == true) {
                tp = BaseCard.CardType.CARD_VIDEO_LAST;
            } else {
                // For example cardType 2 gives the ordinal of CARD_LIVE_REC, and cardType 1020
                // gives the ordinal of CARD_FEATURE_BANNER_ITEM.
                if (bo.cardType == 1) {
                    if (doubleFeatureEnabled) {
                        tp = BaseCard.CardType.CARD_VIDEO_FEATURE_DOUBLE;
                    } else {
                        tp = BaseCard.CardType.CARD_VIDEO_FEATURE;
                    }

                } else if (bo.cardType == 1001) {
                    tp = BaseCard.CardType.CARD_FOLLOW_REC_HORIZONTAL;
                } else if (bo.cardType == 2) {
                    tp = BaseCard.CardType.CARD_LIVE_REC;
                } else if (bo.cardType == 1005) {
                    tp = BaseCard.CardType.CARD_FOLLOW_REC_BIND_ITEM;
                } else if (bo.cardType == 1020) {
                    tp = BaseCard.CardType.CARD_FEATURE_BANNER_ITEM;
                } else if (bo.cardType == 1023) {
                    tp = BaseCard.CardType.CARD_FEATURE_SELECT;
                } else if (bo.cardType == 1027) {
                    tp = BaseCard.CardType.CARD_FEATURE_BIND_FB_CONTACT_ITEM;
                } else if (bo.cardType == 1029) {
                    tp = BaseCard.CardType.CARD_FEATURE_SUB_TAG_ITEM;
                } else {
                    // A cardType missing from this chain also gives -1, so it shows as an empty
                    // row rather than failing.
                    return -1;
                }
            }
            return tp.ordinal();
        }
        return -1;
    }
    @Override
    public void onClick(View v) {}

    /**
     * Returns the card list this adapter renders, read from the manager with the same type and
     * key.
     */
    public static List<CardDataBO>loadHomeCards(){
        return HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "1");
    }

    @Override
    public int getItemCount() {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "1");
        return list!= null? list.size():0;
    }

    @Override
    public long getItemId(int position) {
      ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "1");
        // The card's hashCode serves as its stable id, so two cards with equal hash codes count as
        // the same item.
        CardDataBO bo = list.get(position);
        return bo.hashCode();
    }

    @Override
    public void onDataChanged() {
        // Any change the manager reports redraws every row, since no finer change events are sent.
        notifyDataSetChanged();
    }

}
