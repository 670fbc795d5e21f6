/*
 * Renders the home-page card list stored under key "10" in HomePageDataMgr in a RecyclerView,
 * reading that list again for every count, id, view type and span size instead of keeping a copy.
 * getItemViewType maps each CardDataBO to a BaseCard.CardType ordinal, or -1, and
 * onCreateViewHolder turns that ordinal back into a card through CardFactory. onBindViewHolder
 * takes the card stored under the item view's R.id.card_id tag, configures it by subtype and binds
 * it. It then records the card's videos or feed in itemsByCategory, skipping duplicates.
 * onDataChanged redraws the whole list, and onAttachedToRecyclerView installs a span lookup when
 * the layout is a grid.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.FeedReplayCard;
import com.cmcm.homepage.view.card.FeedTopItemCard;
import com.cmcm.homepage.view.card.InsImgCard;
import com.cmcm.homepage.view.card.InsVideoCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.ShortVideoCard;
import com.cmcm.homepage.view.card.VideoFollowCard;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFollowAdapterNew extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {
    /**
     * Holds, for each CardDataBO.cardType, the distinct videos (matched by videoId) and feeds
     * (matched by feedId) of the cards bound so far; this class only ever adds to it, so it grows
     * as rows are bound.
     */
    public Map<Integer, List<Object>> itemsByCategory = new HashMap<>();
    public OnCardListener cardListener = null;
    /**
     * Given to VideoLastCard as its state, and mode == 0 turns on FeedTopItemCard animation; it is
     * read at bind time, so a change shows only on rows bound afterwards.
     */
    public int mode = 1;
    private Context context;
    private HomePageDataMgr dataMgr;
    private VideoListDownloadWrapper downloadWrapper;

    public VideoFollowAdapterNew(Context context, VideoListDownloadWrapper wrapper) {
        this.context = context;
        this.downloadWrapper = wrapper;
        this.dataMgr = HomePageDataMgr.getInstance();
        // Stable ids let RecyclerView match holders across notifyDataSetChanged; getItemId derives
        // them from CardDataBO.hashCode, so two cards with equal hashes would share an id.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A negative type is the -1 that getItemViewType returns for unknown card types or
        // out-of-range positions; such rows get a bare View with no card tag, which
        // onBindViewHolder then leaves untouched.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        // viewType is a CardType ordinal, so values()[viewType] recovers the constant that
        // getItemViewType chose; "10" is the same list key every other method here reads.
        return CardFactory.createCard(BaseCard.CardType.values()[viewType]).createViewHolder(parent, context, "10");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null)
            return;

        View v = holder.itemView;
        if (v == null)
            return;

        // The card is read from the item view's tag, not from the holder, so a view without that
        // tag falls through both blocks below.
        Object likeCard = v.getTag(R.id.card_id);

        if (likeCard != null && likeCard instanceof BaseCard) {
            BaseCard baseCard = (BaseCard) likeCard;

            // Per-subtype setup before binding: follow cards get the click bridge below,
            // list-style cards get layout type 1 and the shared download wrapper, VideoLastCard
            // takes mode as its state, and FeedTopItemCard animates only when mode is 0. Because
            // the chain is else-if, a card matching several subtypes gets only the first branch.
            if (baseCard instanceof VideoFollowCard)
                ((VideoFollowCard) baseCard).listener6 = videoCardListener;
            else if (baseCard instanceof VideoLastCard)
                ((VideoLastCard) baseCard).state = mode;
            else if (baseCard instanceof InsImgCard)
                ((InsImgCard) baseCard).setLayoutType(1);
            else if (baseCard instanceof InsVideoCard) {
                ((InsVideoCard) baseCard).setLayoutType(1);
                ((InsVideoCard) baseCard).videoListWrapper = downloadWrapper;
            } else if (baseCard instanceof FeedReplayCard) {
                ((FeedReplayCard) baseCard).setLayoutType(1);
                ((FeedReplayCard) baseCard).downloadWrapper = downloadWrapper;
            } else if (baseCard instanceof FeedTopItemCard) {
                ((FeedTopItemCard) baseCard).layoutType = 1;
                ((FeedTopItemCard) baseCard).setAnimating(mode == 0);
            } else if (baseCard instanceof ShortVideoCard) {
                ((ShortVideoCard) baseCard).setLayoutType(1);
                ((ShortVideoCard) baseCard).videoDownloadWrapper = downloadWrapper;
            }

            // cardListener starts as null and is passed on as it is, so every card receives
            // whatever value it holds at bind time.
            baseCard.setListener(cardListener);
            baseCard.bindViewHolder(holder, position, context, "10");
        }


        // Second pass after binding: reads the CardDataBO at the same position and collects its
        // content into itemsByCategory under its cardType.
        if (likeCard != null && likeCard instanceof BaseCard) {
            BaseCard baseCard = (BaseCard) likeCard;
            CardDataBO cardBo = HomePageDataMgr.getInstance().getCards(
                    HomePageDataMgr.DataType.HOME_PAGE, "10"
            ).get(position);

            if (cardBo == null) {
                return;
            }

            // Each non-null video is appended only if no VideoDataInfo with the same videoId is
            // already listed; TextUtils.equals also treats two null ids as equal. Example: the
            // list holds A, B and the card carries B, C, so the list becomes A, B, C.
            if (baseCard instanceof VideoFollowCard) {
                List<Object> items = itemsByCategory.get(cardBo.cardType);
                // The category list is created before the empty-videos check, so a cardType can
                // end up with an empty entry.
                if (items == null) {
                    items = new ArrayList<>();
                    itemsByCategory.put(cardBo.cardType, items);
                }

                if (cardBo.videos == null || cardBo.videos.isEmpty())
                    return;
                // The duplicate check is a linear scan, so adding n videos to a list of m costs on
                // the order of n·m comparisons.
                for (VideoDataInfo vBo : cardBo.videos) {
                    if (vBo == null)
                        continue;
                    boolean hasFound = false;
                    for (Object item : items) {
                        if (item == null)
                            continue;

                        if (item instanceof VideoDataInfo && TextUtils.equals(((VideoDataInfo) item).videoId, vBo.videoId)) {
                            hasFound = true;
                            break;
                        }
                    }

                    if (!hasFound)
                        items.add(vBo);
                }
            } else if (baseCard instanceof InsImgCard) {
                addFeedToCategory(cardBo);
            } else if (baseCard instanceof InsVideoCard) {
                addFeedToCategory(cardBo);
            } else if (baseCard instanceof FeedReplayCard) {
                addFeedToCategory(cardBo);
            } else if (baseCard instanceof ShortVideoCard) {
                addFeedToCategory(cardBo);
            }
        }
    }

    /**
     * Appends cardBo.data to its cardType list when it is a FeedBO whose feedId, compared with
     * TextUtils.equals, is not already there. The list is created first, even when data is null or
     * not a FeedBO. Example: the list holds feeds X, Y; a card with Y adds nothing, while a card
     * with Z gives X, Y, Z.
     */
    private void addFeedToCategory(CardDataBO cardBo) {
        List<Object> items = itemsByCategory.get(cardBo.cardType);
        if (items == null) {
            items = new ArrayList<>();
            itemsByCategory.put(cardBo.cardType, items);
        }

        if (cardBo.data == null)
            return;
        if (!(cardBo.data instanceof FeedBO)) {
            return;
        }

        FeedBO feedsBO = (FeedBO) cardBo.data;
        for (Object item : items) {
            if (item == null)
                continue;

            if (item instanceof FeedBO && TextUtils.equals(((FeedBO) item).feedId, feedsBO.feedId)) {
                //  If True, it has the same feed.
                return;
            }
        }

        //  there is no same feed, just add it.
        items.add(feedsBO);
    }

    @Override
    public long getItemId(int position) {
        // The id is the int hash of the card at this position, widened to long, so the same object
        // keeps its id wherever it moves for as long as its hash is unchanged.
        CardDataBO cardBo = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, "10"
        ).get(position);
        return cardBo.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the card at this position to a CardType ordinal, which onCreateViewHolder turns
        // back into a card. A placeholder wins over its cardType, and both 1019 and 1028 give the
        // new horizontal recommendation card. Example: cardType 1004 gives
        // CARD_INS_VIDEO.ordinal(); cardType 2 matches nothing and gives -1, which becomes an
        // empty view.
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, "10"
        );

        if (null != followBOs
                && position < followBOs.size()) {
            CardDataBO bo = followBOs.get(position);

            BaseCard.CardType cardType = null;

            if (bo.isPlaceholder) {
                cardType = BaseCard.CardType.CARD_VIDEO_LAST;
            } else if (bo.cardType == 1) {
                cardType = BaseCard.CardType.CARD_VIDEO_FOLLOW;
            } else if (bo.cardType == 1001) {
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_HORIZONTAL;
            } else if (bo.cardType == 1002) {
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_LIST;
            } else if (bo.cardType == 1003) {
                cardType = BaseCard.CardType.CARD_INS_IMG;
            } else if (bo.cardType == 1004) {
                cardType = BaseCard.CardType.CARD_INS_VIDEO;
            } else if (bo.cardType == 3) {
                cardType = BaseCard.CardType.CARD_FEED_REPLAY;
            } else if (bo.cardType == 1006) {
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_LIST_TOP_ITEM;
            } else if (bo.cardType == 1009) {
                cardType = BaseCard.CardType.CARD_FEED_TOP_ITEM;
            } else if (bo.cardType == 1019 || bo.cardType == 1028) {
                cardType = BaseCard.CardType.CARD_FOLLOW_REC_HORIZONTAL_NEW;
            } else if (bo.cardType == 4) {
                cardType = BaseCard.CardType.CARD_FOLLOW_SHORT_VIDEO;
            }

            if (cardType == null)
                return -1;
            return cardType.ordinal();
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing shows until the manager holds cards for key
        // "10".
        ArrayList<CardDataBO> followBOs = dataMgr.getCards(
                HomePageDataMgr.DataType.HOME_PAGE, "10");
        if (followBOs != null) {
            return followBOs.size();
        } else {
            return 0;
        }
    }

    /**
     * Removes the manager's config for key "10" and triggers no redraw itself; the list redraws
     * only when onDataChanged is called.
     */
    public final void refresh() {
        dataMgr.removeConfig("10");
    }


    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Forwards VideoFollowCard clicks to the inherited listener with a null bitmap, since this
     * callback supplies none; nothing happens when no listener is set.
     */
    VideoFollowCard.OnVideoCardListener videoCardListener = new VideoFollowCard.OnVideoCardListener() {
        @Override
        public final void onVideoClick(VideoDataInfo bo, int position) {
            if (listener != null) {
                listener.onVideoClick(bo, null, position);
            }
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The lookup is installed only for a GridLayoutManager; any other layout manager keeps its
        // default sizing.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(int position) {
                    CardDataBO curCard = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "10").get(position);
                    int count = HomePageDataMgr.getInstance().countTypeOneCards();
                    // Type-1 cards sit three to a row; a selected card in an incomplete last row
                    // stretches over the remaining spans. All other cards take the full row.
                    if (curCard.cardType == 1) {
                        // count is the total of type-1 cards in the manager, not the row of this
                        // card, so whether a card widens is decided by isSelectedAt alone.
                        // Example: 7 cards gives 7 % 3 = 1, so a selected card spans 3; 8 gives 2,
                        // so it spans 2; 6 gives 0, so every type-1 card spans 1.
                        int mod = count % 3;
                        if (mod == 2 && HomePageDataMgr.getInstance().isSelectedAt(position)) {
                            return 2;
                        }
                        if (mod == 1 && HomePageDataMgr.getInstance().isSelectedAt(position)) {
                            return 3;
                        }
                        return 1;
                    } else {
                        return 3;
                    }
                }
            });
        }
    }
}
