/*
 * Shows recommended cards in a RecyclerView as fixed 128 by 120 dp tiles, each built from the
 * card's first video: cover image, verification badge, country flag and user name. Tapping a cover
 * opens the video player and reports a tracking event. The adapter keeps its own list, which
 * updateCards refills, and a trailing placeholder card is left out of the item count.
 * downloadWrapper is passed to the player unchanged.
 */
package com.cmcm.user.live.recommend;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.view.RoundRectImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.ArrayList;
import java.util.List;

public class LiveRecommendAdapter extends RecyclerView.Adapter {
    Context context;
    VideoListDownloadWrapper downloadWrapper;
    private List<CardDataBO> cards;




    public LiveRecommendAdapter(Context context) {
        this.context = context;
        cards = new ArrayList<>();
    }

    /**
     * A null argument keeps the current cards. Otherwise the elements are copied into the
     * adapter's own list, so later changes to the caller's list do not reach the adapter until the
     * next call.
     */
    public final void updateCards(List<CardDataBO> cards) {
        if(cards == null)
            return;
        if(this.cards != null) {
            this.cards.clear();
            this.cards.addAll(cards);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return getCardCount();
    }
    /**
     * Example: five cards whose last one is a placeholder give a count of 4. A placeholder
     * anywhere else is still counted, and onBindViewHolder then skips it.
     */
    private int getCardCount() {
        if(cards == null) {
            return 0;
        } else {
            if(cards.isEmpty()) return 0;
            int count = cards.size();
            // a placeholder card at the end is not shown
            if(cards.get(count - 1).isPlaceholder) {
                return count - 1;
            } else {
                return count;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout's root params, so the tile size is set
        // here.
        View inflate = View.inflate(context, R.layout.live_recommend_item, null);
        int w = DimenUtils.dpToPx(128);
        int n = DimenUtils.dpToPx(120);
        inflate.setLayoutParams(new ViewGroup.LayoutParams(w, n));
        final CardViewHolder cardViewHolder = new CardViewHolder(inflate);
        return cardViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CardViewHolder cardHolder = (CardViewHolder) holder;
        if(cardHolder == null) return;
        if (cards != null && position >= 0) {
            // Positions beyond the visible count return without binding anything.
            if(position > getCardCount() - 1) {
                return;
            }
            CardDataBO cardDataBO = cards.get(position);
            if (cardDataBO != null) {
                if (cardDataBO.isPlaceholder) {
                    return;
                }
                ArrayList<VideoDataInfo> arrayList = cardDataBO.videos;
                if (arrayList != null) {
                    if (arrayList.isEmpty()) {
                        return;
                    }
                    final VideoDataInfo info = arrayList.get(0);
                    if (info != null) {
                        // When there is no cover URL, the recycled view is reset to the default
                        // avatar instead of keeping the previous card's image.
                        if (!TextUtils.isEmpty(info.smallCover)) {
                            cardHolder.cover.loadImage(info.smallCover, R.drawable.recommend_card_default_avatar);
                        } else {
                            cardHolder.cover.setUrl(null);
                            cardHolder.cover.setImageResource(R.drawable.recommend_card_default_avatar);
                        }
                        // The listener is replaced on every bind, so a click always opens the
                        // video this holder currently shows.
                        cardHolder.cover.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CMVideoPlayerFragment.launchDefault(context, info, downloadWrapper, null, 15);
                                new BaseTracerImpl("shorts_home_glike_cl").putInt("kid", 2).report();
                            }
                        });
                        //验证
                        if (AccountInfo.isVerified(info.user_verify_type)) {
                            cardHolder.verifyIcon.setVisibility(View.VISIBLE);
                            int icon = AccountInfo.getVerifiedIcon(info.user_verify_type);
                            cardHolder.verifyIcon.setImageResource(icon);
                        } else {
                            cardHolder.verifyIcon.setVisibility(View.GONE);
                        }
                        //flag
                        cardHolder.countryFlag.setImageDrawable(null);
                        cardHolder.countryFlag.setTag(R.id.country_flag, info.flag);
                        if(!info.flag.isEmpty()) {
                            Commons.preloadImage(info.flag, true, new Commons.preloadImageCallback() {
                                @Override
                                public void onLoaded(String imageUri, View view, Bitmap loadedImage) {
                                    if(loadedImage != null && info.flag.equals(cardHolder.countryFlag.getTag(R.id.country_flag))) {
                                        cardHolder.countryFlag.setImageBitmap(loadedImage);
                                    }
                                }

                                // A failed load leaves the flag view empty.
                                @Override
                                public void onFailed(String imageUri, View view, FailReason failReason) {
                                }
                            });
                        }
                        cardHolder.username.setText(info.uname);
                    }
                }
            }
        }
    }

    /**
     * Looks up the tile's four child views once, when the tile is inflated.
     */
    static final class CardViewHolder extends RecyclerView.ViewHolder {
        private RoundRectImageView cover;
        private ImageView verifyIcon;
        private TextView username;
        private ImageView countryFlag;
        public CardViewHolder(View view) {
            super(view);
            this.cover = (RoundRectImageView) view.findViewById(R.id.live_recommend_cover);
            this.verifyIcon = (ImageView) view.findViewById(R.id.item_userver);
            this.username = (TextView) view.findViewById(R.id.username);
            this.countryFlag = (ImageView) view.findViewById(R.id.country_flag);
        }
    }

}
