/*
 * Shows the home-page card list stored under key "23" in HomePageDataMgr in a RecyclerView, with
 * two kinds of row. Placeholder rows map to CARD_VIDEO_LAST and cardType 1 rows to
 * CARD_HOME_GAME_VIDEO. getItemViewType turns each CardDataBO into a CardType ordinal,
 * onCreateViewHolder builds the matching card through CardFactory, and onBindViewHolder takes the
 * card from the item view's R.id.card_id tag, hands it mode, the download wrapper or the selection
 * bridge, and binds it. Each call reads the list from the manager again, and onDataChanged redraws
 * all rows. In a grid, placeholder rows take two spans and every other row one.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.BaseCard;
import com.cmcm.homepage.view.card.CardFactory;
import com.cmcm.homepage.view.card.HomeGameVideoCard;
import com.cmcm.homepage.view.card.OnVideoCardListener;
import com.cmcm.homepage.view.card.VideoLastCard;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.view.ListAnimImageView;

import java.util.ArrayList;

public class VideoGameAdapter extends AbsRecyclerViewAdapter implements HomePageDataMgr.DataChanged {

    /**
     * Copied into each VideoLastCard as its state at bind time, so a change shows only after the
     * rows are bound again.
     */
    public int mode = 0;
    private VideoListDownloadWrapper downloadWrapper;

    private Context context;

    public VideoGameAdapter(Context context, VideoListDownloadWrapper wrapper) {
        this.context = context;
        this.downloadWrapper = wrapper;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The -1 that getItemViewType returns for other card types or out-of-range positions
        // yields a bare View with no card tag, which onBindViewHolder then skips.
        if (viewType < 0) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }
        return CardFactory.createCard(BaseCard.CardType.values()[viewType]).createViewHolder(parent, context, "23");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null)
            return;

        View v = holder.itemView;
        if (v == null)
            return;

        Object likeCard = v.getTag(R.id.card_id);

        if (likeCard != null && likeCard instanceof BaseCard) {
            BaseCard baseCard = (BaseCard) likeCard;

            // The chain is else-if, so each card gets only the setup of its first matching
            // subtype. HomeGameVideoCard receives the shared download wrapper and the selection
            // bridge below, and no setListener call is made in this adapter.
            if (baseCard instanceof VideoLastCard)
                ((VideoLastCard) baseCard).state = mode;
            else if (baseCard instanceof HomeGameVideoCard) {
                ((HomeGameVideoCard) baseCard).downloadWrapper = downloadWrapper;
                ((HomeGameVideoCard) baseCard).videoCardListener = videoCardListener;
            }

            baseCard.bindViewHolder(holder, position, context, "23");
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        ArrayList<CardDataBO> dataBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, "23"
        );
        if (null != dataBOs) {
            return dataBOs.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<CardDataBO> followBOs = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, "23"
        );

        if (null != followBOs
                && position < followBOs.size()) {
            CardDataBO bo = followBOs.get(position);

            BaseCard.CardType cardType = null;

            // Example: a placeholder maps to CARD_VIDEO_LAST whatever its cardType; cardType 1
            // maps to CARD_HOME_GAME_VIDEO; any other value, such as 3, returns -1 and gets an
            // empty view.
            if (bo.isPlaceholder) {
                cardType = BaseCard.CardType.CARD_VIDEO_LAST;
            } else if (bo.cardType == 1) {
                cardType = BaseCard.CardType.CARD_HOME_GAME_VIDEO;
            }

            if (cardType == null)
                return -1;
            return cardType.ordinal();
        } else {
            return -1;
        }
    }

    @Override
    public final void onDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Passes a selected video, its bitmap and the selected image index on to the inherited
     * listener's onVideoClick, and does nothing when no listener is set; URL data reports are
     * ignored.
     */
    OnVideoCardListener videoCardListener = new OnVideoCardListener() {
        @Override
        public final void onVideoSelected(VideoDataInfo bo, Bitmap bitmap, int imgSelectedPosition) {
            if (listener != null) {
                listener.onVideoClick(bo, bitmap, imgSelectedPosition);
            }
        }

        @Override
        public final void onUrlDataReceived(ListAnimImageView.UrlData urlData) {

        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public final int getSpanSize(int position) {
                    ArrayList<CardDataBO> dataBOs = HomePageDataMgr.getInstance().getCards(
                            HomePageDataMgr.DataType.HOME_PAGE, "23"
                    );

                    // The null and bounds checks let the grid ask about a position the manager's
                    // list no longer has; such a position falls back to one span, while a
                    // placeholder row takes 2.
                    if (dataBOs != null
                            && position < dataBOs.size()
                            && dataBOs.get(position).isPlaceholder == true) {
                        return 2;
                    }
                    return 1;

                }
            });
        }
    }
}
