/*
 * Renders a home-page card of up to three new-video tiles (left, center and right) from the
 * HomePageDataMgr list keyed by topicName. As in the nearby card, createViewHolder/bindViewHolder
 * and getView both lead to bindCard, which reads the VideoNewCardHolder from the root's plain tag.
 * bindCard first tells videoListener that the card is bound, then fills each tile with its cover,
 * level badge and rank icon. A tap looks up the video's position in the list keyed "9", not in the
 * topicName list, and passes it with the captured bitmap to videoListener.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.ListAnimImageView;
import com.cmcm.view.LowMemImageView;

public class VideoNewCard extends BaseCard implements View.OnClickListener {


    VideoNewCard() {
    }

    /**
     * onCardBound fires each time bindCard finds a holder, including on recycled views, and always
     * before the tiles are filled.
     */
    public interface OnVideoCardListener {
        /**
         * 点击视频时触发
         */
        public void onVideoClick(VideoDataInfo info, Bitmap bitmap, int pos);

        /**
         * 当新的卡片装载完成
         */
        public void onCardBound(CardDataBO card);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String topicName) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_new_item_video_info_3, parent, false);
        view.setTag(R.id.card_id, this);
        return new com.cmcm.homepage.view.card.VideoNewCard.VideoNewCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int position, Context context,
            String topicName) {
        // 验证数据是否符合
        if (null == holder || null == holder.itemView || null == context) {
            return;
        }
        // Out-of-range positions return early. An empty list gives size - 1 = -1, so every
        // position is rejected.
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).size();
        if (position < 0 || position > size - 1) {
            return;
        }
        CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).get(position);
        bindCard(holder.itemView, card);
    }

    @Override
    public final View getView(int position, View convertView, String topicName, Context context) {
        if (null != convertView) {
            // A recycled view is kept only when its String tag under the layout id equals
            // topicName; otherwise a fresh view is inflated and tagged.
            Object tag = convertView.getTag(R.layout.video_new_item_video_info_3);
            if (tag != null && tag instanceof String) {
                String tagOfString = (String) tag;
                if (!TextUtils.equals(topicName, tagOfString)) {
                    convertView = View.inflate(context, R.layout.video_new_item_video_info_3, null);
                    convertView.setTag(R.layout.video_new_item_video_info_3, topicName);
                }
            } else {
                convertView = View.inflate(context, R.layout.video_new_item_video_info_3, null);
                convertView.setTag(R.layout.video_new_item_video_info_3, topicName);
            }
        } else {
            convertView = View.inflate(context, R.layout.video_new_item_video_info_3, null);
            convertView.setTag(R.layout.video_new_item_video_info_3, topicName);
        }
        // The holder constructor tags the view with itself, so a new instance is enough to attach
        // it.
        if (!(convertView.getTag() instanceof VideoNewCardHolder)) {
            new VideoNewCardHolder(convertView);
        }
        // No range check is done on this path, so the position must already be valid.
        CardDataBO card = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, topicName).get(position);
        bindCard(convertView, card);
        return convertView;
    }

    private void bindCard(View view, CardDataBO card) {
        cardData = card;
        Object tag = view.getTag();
        if (tag != null) {
            if (! (tag instanceof com.cmcm.homepage.view.card.VideoNewCard.VideoNewCardHolder))
                return;

            // The listener is notified only when a holder is present, and before any tile is
            // filled.
            if (  videoListener != null) {
                videoListener.onCardBound(card);
            }

            com.cmcm.homepage.view.card.VideoNewCard.VideoNewCardHolder holder = (com.cmcm.homepage.view.card.VideoNewCard.VideoNewCardHolder) tag;
            // With two videos, left and center show and right is hidden but keeps its space.
            // Videos after the third are not shown.
            if ( card.videos.size() > 0 ) {
                holder.itemLeft.setVisibility(View.VISIBLE);
                bindVideoShot(holder.itemLeft, card, 0);
            } else {
                holder.itemLeft.setVisibility(View.INVISIBLE);
            }

            if ( card.videos.size() > 1) {
                holder.itemCenter.setVisibility(View.VISIBLE);
                bindVideoShot(holder.itemCenter, card, 1);
            } else {
                holder.itemCenter.setVisibility(View.INVISIBLE);
            }

            if ( card.videos.size() > 2) {
                holder.itemRight.setVisibility(View.VISIBLE);
                bindVideoShot(holder.itemRight, card, 2);
            } else {
                holder.itemRight.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void bindVideoShot(View view, CardDataBO card, int index) {
        final VideoDataInfo info = card.videos.get(index);
        ListAnimImageView videoShot = (ListAnimImageView) view.findViewById(R.id.img_video_shot);

        videoShot.setType(2);
        videoShot.setRetryAfterFailed(true);
        ListAnimImageView.UrlData urlData = new ListAnimImageView.UrlData();
        // The cover URL falls back to uface when smallCover is null or empty.
        urlData.url = TextUtils.isEmpty(info.smallCover) ? info.uface : info.smallCover;
        // Kind runs from 1 to 3 for the left, center and right tiles.
        urlData.kind = index + 1;
        urlData.expireTime = System.currentTimeMillis();
        videoShot.bindUrlData(urlData, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object result) {

            }
        });

        View levelLayout = view.findViewById(R.id.new_item_level);
        ImageView levelBgImageView = (ImageView) levelLayout.findViewById(R.id.user_level_bg);
        TextView levelNumTextView = (TextView) levelLayout.findViewById(R.id.user_level_number);

        levelNumTextView.setText(String.valueOf(info.mUserLevel));
        levelBgImageView.setImageResource(AccountInfo.getCommonsCode(info.mUserLevel));

        LowMemImageView joinImageView = (LowMemImageView) view.findViewById(R.id.img_join_voice);
        //判断是否显示在麦上icon
        if (info.isRankGame()) {
            joinImageView.setVisibility(View.VISIBLE);
        } else {
            joinImageView.setVisibility(View.GONE);
        }

        // The tile's tag becomes its VideoDataInfo, which onClick reads back.
        view.setTag(info);
        view.setOnClickListener(this);
    }


    public OnVideoCardListener videoListener;
    @Override
    public void onClick(View v) {
        VideoDataInfo info = (VideoDataInfo) v.getTag();
        ListAnimImageView videoShot = (ListAnimImageView) v.findViewById(R.id.img_video_shot);
        Bitmap bitmap =videoShot.getCapture();

        // The list key "9" is fixed here, whatever topicName this card was bound with.
        int pos = HomePageDataMgr.getInstance().findVideoPosition(HomePageDataMgr.DataType.HOME_PAGE, "9", info);
        if ( null != videoListener) {
            videoListener.onVideoClick(info, bitmap, pos);
        }
    }

    // ==========================static holder

    public static class VideoNewCardHolder extends RecyclerView.ViewHolder {

        /**
         * Unlike the two-tile cards, this holder leaves the tile heights to the layout.
         */
        private final View itemLeft, itemCenter, itemRight;

        public VideoNewCardHolder(View itemView) {
            super(itemView);

            itemLeft = itemView.findViewById(R.id.item_left);
            itemCenter = itemView.findViewById(R.id.item_center);

            itemRight = itemView.findViewById(R.id.item_right);

            itemView.setTag(this);
        }
    }

}
