/*
 * Feeds a RecyclerView from the card list that the HomePageDataMgr singleton holds for the key
 * built from userId and pageSource, with an optional header view in front. When headerView is set,
 * it takes position 0 with view type 1001, and every other adapter position maps to list index
 * position - 1. Other view types are BaseCard.CardType ordinals. onCreateViewHolder builds a card
 * through CardFactory, and onBindViewHolder finds that card again through the R.id.card_id tag on
 * the item view, copies the adapter's settings onto it, and lets it bind the list entry.
 * getSpanSizeLookup tells a GridLayoutManager how many spans each entry takes.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.AnchorFeedCard;
import com.cmcm.homepage.view.card.AnchorShortVideoCard;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.DraftCard;
import com.cmcm.homepage.view.card.FeedReplayCard;
import com.cmcm.homepage.view.card.FeedTopItemCard;
import com.cmcm.homepage.view.card.InsImgCard;
import com.cmcm.homepage.view.card.InsVideoCard;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.homepage.view.card.PersonalEmptyItemCard;
import com.cmcm.homepage.view.card.PersonalGroupItemCard;
import com.cmcm.homepage.view.card.PersonalInformationCard;
import com.cmcm.homepage.view.card.PersonalLivingItemCard;
import com.cmcm.homepage.view.card.PersonalTopFansCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.guardin.GuardinManager;
import com.cmcm.user.recommend.view.adapter.RecommendViewAdapterNew;
import com.meicam.nvcheez.draft.model.DraftListModel;

import java.util.ArrayList;

public class AnchorRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HomePageDataMgr.DataChanged {

    /**
     * Set this before the adapter is used, or follow the change with a full refresh. Item count,
     * view types, span sizes and the position offset all depend on whether it is null.
     */
    public View headerView = null;
    /**
     * Wraps headerView as it is, and nothing is ever bound into it.
     */
    final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * This is 0 by default and 2 after setCompactMode. It is passed to most cards as their layout
     * type, style or display mode, and the value 12 also hands addActRes to PersonalEmptyItemCard.
     */
    private int displayMode = 0;

    private Context context;

    private String userId;

    private int pageSource;

    private VideoListDownloadWrapper downloadWrapper;

    /**
     * This field, along with guardinManager, recommendCardListener, showTopFans and addActRes,
     * reaches cards only in onBindViewHolder, so a change shows up on the next bind.
     */
    private AccountInfo accountInfo = null;
    private DraftListModel.DraftListBean draft;
    private String draftName;
    private GuardinManager guardinManager;
    private RecommendViewAdapterNew.OnCardListener recommendCardListener;

    private int extraFlag = 0;
    private AddActRes addActRes = null;

    /**
     * Reused as FeedTopItemCard.height and as PersonalEmptyItemCard.paddingTop.
     */
    private int cardPosition = 0;

    private boolean showTopFans = false;

    /**
     * When true, AnchorFeedCard gets displayMode 1; when false, it gets 0.
     */
    private boolean showAsFeed;

    public final void setCardPosition(int cardPosition) {
        this.cardPosition = cardPosition;
    }

    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }

    public AnchorRecycleAdapter(Context context, String userId, int pageSource) {
        // Uses no download wrapper and does not show items as a feed.
        this(context, userId, pageSource, null, false);
    }

    public AnchorRecycleAdapter(Context context, String userId, int pageSource,
        VideoListDownloadWrapper downloadWrapper, boolean showAsFeed) {
        this.context = context;
        this.userId = userId;
        this.pageSource = pageSource;
        this.downloadWrapper = downloadWrapper;
        this.showAsFeed = showAsFeed;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1001 is the header view type
        if (viewType == 1001) {
            return new HeaderViewHolder(headerView);
        }
        // viewType has to be a valid CardType ordinal. getItemViewType falls back to 0, so entries
        // it cannot map still resolve to the first constant.
        BaseCard card = CardFactory.createCard(BaseCard.CardType.values()[viewType]);
        // FeedTopItemCard is the only card that gets displayMode at creation. Binding sets the
        // value again, so the two agree unless displayMode changes between create and bind.
        if (card instanceof FeedTopItemCard) {
            ((FeedTopItemCard)card).layoutType = displayMode;
        }
        return card.createViewHolder(parent, context, HomePageDataMgr.getAnchorPageDataKey(userId, pageSource));
    }

    public final void setCompactMode() {
        displayMode = 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header check comes before anything else because the header holder carries no card to
        // bind.
        if (getItemViewType(position) == 1001) {
            return;
        }
        if (holder == null || holder.itemView == null) {
            return;
        }
        // Shifts past the header: with a header, adapter position 1 binds list index 0.
        int realPos = headerView != null ? position - 1 : position;
        Object tag = holder.itemView.getTag(R.id.card_id);
        // A holder whose item view has no BaseCard under R.id.card_id is left as it is.
        if (tag != null && tag instanceof BaseCard) {
            BaseCard card = (BaseCard) tag;
            if (card instanceof InsImgCard) {
                ((InsImgCard)card).setLayoutType(displayMode);
            } else if (card instanceof InsVideoCard) {
                ((InsVideoCard)card).setLayoutType(displayMode);
            } else if (card instanceof FeedReplayCard) {
                FeedReplayCard replayCard = (FeedReplayCard) card;
                replayCard.setLayoutType(displayMode);
                replayCard.downloadWrapper = downloadWrapper;
            } else if (card instanceof PersonalLivingItemCard) {
                ((PersonalLivingItemCard)card).anchorInfo = accountInfo;
            } else if (card instanceof FeedTopItemCard) {
                ((FeedTopItemCard)card).layoutType = displayMode;
                ((FeedTopItemCard)card).hideItem = true;
                ((FeedTopItemCard)card).height = cardPosition;
                ((FeedTopItemCard)card).dataKey = userId;
            } else if (card instanceof PersonalGroupItemCard) {
                ((PersonalGroupItemCard)card).layoutType = displayMode;
            } else if (card instanceof AnchorShortVideoCard) {
                AnchorShortVideoCard videoCard = (AnchorShortVideoCard) card;
                videoCard.setLayoutType(displayMode);
                videoCard.downloadWrapper = downloadWrapper;
            } else if (card instanceof PersonalInformationCard) {
                ((PersonalInformationCard)card).displayMode = displayMode;
                ((PersonalInformationCard)card).compactMode = true;
            } else if (card instanceof AnchorFeedCard) {
                ((AnchorFeedCard)card).setLayoutType(displayMode);
                ((AnchorFeedCard)card).downloadWrapper = downloadWrapper;
                ((AnchorFeedCard)card).displayMode = showAsFeed ? 1 : 0;
            } else if (card instanceof PersonalTopFansCard) {
                ((PersonalTopFansCard)card).cardStyle = displayMode;
                ((PersonalTopFansCard)card).guardianManager = guardinManager;
                ((PersonalTopFansCard) card).cardListener = recommendCardListener;
                ((PersonalTopFansCard)card).showRecommend = showTopFans;
                ((PersonalTopFansCard)card).hideSection = true;
            } else if (card instanceof PersonalEmptyItemCard) {
                // The profile counts as the viewer's own only when userId is non-empty and equals
                // the current account's uid. The isEmpty check also covers a null userId.
                boolean ownProfile = false;
                if (!TextUtils.isEmpty(userId) && userId.equals(AccountManager.getInstance().getCurrentAccount().uid)) {
                    ownProfile = true;
                }
                ((PersonalEmptyItemCard)card).ownProfile = ownProfile;
                if (displayMode == 12) {
                    ((PersonalEmptyItemCard)card).setAddActRes(addActRes);
                }
                ((PersonalEmptyItemCard)card).paddingTop = cardPosition;
            } else if (card instanceof DraftCard) {
                ((DraftCard)card).setDisplayMode(displayMode);
                // A null draft leaves the card with whatever draft it already holds.
                if(draft != null) {
                    ((DraftCard)card).draft = draft;
                }
                ((DraftCard)card).draftName = draftName;
            }
            // The listener is set again on each bind, so a listener set later reaches cards as
            // they are rebound.
            card.setListener(cardListener);
            card.bindViewHolder(holder, realPos, context, HomePageDataMgr.getAnchorPageDataKey(userId, pageSource));
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                HomePageDataMgr.getAnchorPageDataKey(userId, pageSource));
        // A null list counts as zero cards, and the header adds one, so a header with no data
        // still gives one item.
        int ret = list == null ? 0 : list.size();
        if (headerView != null) {
            ret += 1;
        }
        return ret;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && headerView != null) {
            return 1001;
        }
        ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                HomePageDataMgr.getAnchorPageDataKey(userId, pageSource));
        int realPos = headerView != null ? position - 1 : position;
        // Several codes share one type: 1003, 1004, 3, 4 and 1 all map to CARD_PROFILE_FEED_ITEM.
        // Unlike the span lookup, the placeholder flag is not checked here.
        if (list != null && realPos < list.size()) {
            CardDataBO data = list.get(realPos);
            new StringBuilder("x-->getItemViewType-->mType:").append(data.cardType);
            if (data.cardType == 1003) {
                return BaseCard.CardType.CARD_PROFILE_FEED_ITEM.ordinal();
            } else if (data.cardType == 1004) {
                return BaseCard.CardType.CARD_PROFILE_FEED_ITEM.ordinal();
            } else if (data.cardType == 3) {
                return BaseCard.CardType.CARD_PROFILE_FEED_ITEM.ordinal();
            } else if (data.cardType == 1009) {
                return BaseCard.CardType.CARD_FEED_TOP_ITEM.ordinal();
            } else if (data.cardType == 1013) {
                return BaseCard.CardType.CARD_PERSONAL_LIVING_ITEM.ordinal();
            } else if (data.cardType == 1014) {
                return BaseCard.CardType.CARD_PERSONAL_SHOP_ITEM.ordinal();
            } else if (data.cardType == 1015) {
                return BaseCard.CardType.CARD_PERSONAL_FOOTPRINT_ITEM.ordinal();
            } else if (data.cardType == 1016) {
                return BaseCard.CardType.CARD_PERSONAL_EMPTY_ITEM.ordinal();
            } else if (data.cardType == 1022) {
                return BaseCard.CardType.CARD_PERSONAL_GROUP_ITEM.ordinal();
            } else if (data.cardType == 4) {
                return BaseCard.CardType.CARD_PROFILE_FEED_ITEM.ordinal();
            } else if (data.cardType == 1025) {
                return BaseCard.CardType.CARD_PERSONAL_INFORMATION_ITEM.ordinal();
            } else if (data.cardType == 1) {
                return BaseCard.CardType.CARD_PROFILE_FEED_ITEM.ordinal();
            } else if (data.cardType == 1030) {
                return BaseCard.CardType.CARD_PERSONAL_TOP_FANS_ITEM.ordinal();
            } else if (data.cardType == 1037) {
                return BaseCard.CardType.DRAFT_HAS_DATA.ordinal();
            }
        }
        String listInfo;
        if (list == null) {
            listInfo = "null";
        } else {
            listInfo = "size:" + list.size();
        }
        String log = "position:"+realPos + "   list:" + listInfo;
        // Unmapped codes, a null list and out-of-range positions all return 0, the ordinal of the
        // first CardType constant.
        return 0;
    }

    /**
     * Returns 3 spans for the header, placeholders, full-row card codes and anything unmapped, and
     * 1 span for tile codes. It matches cardType codes directly rather than view types, so the two
     * tables can differ: cardType 1 shares CARD_PROFILE_FEED_ITEM with 1003, yet 1003 takes 1 span
     * while 1 falls through to 3.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public final int getSpanSize(int position) {
            // Calling getItemViewType first detects the header without repeating the position and
            // null checks.
            int type = getItemViewType(position);
            if (type == 1001) {
                return 3;
            }
            // Same header offset as onBindViewHolder: with a header, position 1 reads list index
            // 0.
            int realPos = headerView != null ? position - 1 : position;
            ArrayList<CardDataBO> list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                    HomePageDataMgr.getAnchorPageDataKey(userId, pageSource));
            if (list != null && realPos < list.size()) {
                CardDataBO data = list.get(realPos);
                if (data.isPlaceholder) {
                    return 3;
                } else if (data.cardType == 1003) {
                    return 1;
                } else if (data.cardType == 1004) {
                    return 1;
                } else if (data.cardType == 3) {
                    return 1;
                } else if (data.cardType == 1009) {
                    return 3;
                } else if (data.cardType == 1013) {
                    return 3;
                } else if (data.cardType == 1014) {
                    return 3;
                } else if (data.cardType == 1015) {
                    return 3;
                } else if (data.cardType == 1016) {
                    return 3;
                } else if (data.cardType == 1022) {
                    return 3;
                } else if (data.cardType == 4) {
                    return 1;
                } else if (data.cardType == 1025) {
                    return 3;
                } else if (data.cardType == 1037) {
                    return 1;
                }
            }
            return 3;
        }
    };

    /**
     * Spreads a fixed spacing evenly across grid columns. spanCount must be non-zero before use
     * because it is a divisor in every branch.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            // Deriving the column as pos % spanCount matches the real grid column only when every
            // earlier item takes exactly one span.
            int column = pos % spanCount;
            if (includeEdge) {
                // With edges, every column gets the same total width: for spanCount 3 and spacing
                // 30, columns 0, 1 and 2 get left/right offsets of 30/10, 20/20 and 10/30, which
                // is 40 each.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                // With edges, only the first row gets top spacing and every item gets bottom
                // spacing.
                if (pos < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                // Without edges, the outer sides stay flush: for spanCount 3 and spacing 30,
                // left/right offsets are 0/20, 10/10 and 20/0. Only rows after the first get top
                // spacing, which forms the gap above them.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (pos >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    }

    public final void setCardListener(OnCardListener cardListener) {
        this.cardListener = cardListener;
    }

    /**
     * Public, and also settable through setCardListener. It is read on each bind.
     */
    public OnCardListener cardListener = null;

    public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public final void updateCoverPath(String coverPath) {
        // draft must already be set through setDraft, or this throws. Only adapter position 1 is
        // redrawn, because notifyItemRangeChanged(1, 1) covers a single item.
        draft.setCoverPath(coverPath);
        notifyItemRangeChanged(1, 1);
    }

    public final void setDraft(DraftListModel.DraftListBean draft) {
        // Null is ignored, so a stored draft cannot be cleared through this setter.
        if (draft == null) return;
        this.draft = draft;
    }

    public final void setDraftName(String draftName) {
        this.draftName = draftName;
        // Position 1 exists only when there are at least two items, so a smaller list is not
        // notified.
        if(getItemCount() >= 2) {
            notifyItemChanged(1);
        }
    }
}
